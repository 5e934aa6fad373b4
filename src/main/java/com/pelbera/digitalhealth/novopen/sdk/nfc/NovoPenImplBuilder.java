/*
 * A fluent builder that gathers the values read from a pen and turns them into a private,
 * immutable pen object. The system id is fixed at construction; the other values are optional
 * setters that each return the builder, so calls can be chained in any order before build. Values
 * the builder never holds are answered by the pen itself with constants.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.DoseLog;
import com.pelbera.digitalhealth.novopen.sdk.InvalidatedLogsPeriod;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.NovoPenExtensions;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Builds a NovoPen from what was read of it. Values not set are empty rather than null (serial
 * number and software revision "", clock start at the epoch, relative time 0, no invalid
 * periods), so every pen can be copied to the app's store; dose log, error dose and extensions
 * stay null.
 */
public class NovoPenImplBuilder {

    private final long systemId;
    /**
     * Epoch default for a pen whose clock start was not read; passing null to the setter replaces
     * this default with null.
     */
    private Date lastInternalClockStart = new Date(0);
    private int relativeTime;
    private String softwareRevision = "";
    /**
     * Stays null unless setDoseLog is called, so a built pen may have no dose log.
     */
    private DoseLog doseLog;

    public NovoPenImplBuilder(long systemId) {
        this.systemId = systemId;
    }

    /**
     * Setters overwrite the previous value; calling one twice keeps only the last value.
     */
    public NovoPenImplBuilder setLastInternalClockStart(Date lastInternalClockStart) {
        this.lastInternalClockStart = lastInternalClockStart;
        return this;
    }

    public NovoPenImplBuilder setRelativeTime(int relativeTime) {
        this.relativeTime = relativeTime;
        return this;
    }

    public NovoPenImplBuilder setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
        return this;
    }

    public NovoPenImplBuilder setDoseLog(DoseLog doseLog) {
        this.doseLog = doseLog;
        return this;
    }

    /**
     * Each call makes a new pen from the builder's current values, so the builder can be changed
     * and built again; the Date and DoseLog objects are shared by reference between builder and
     * every pen built, not copied.
     */
    public NovoPen build() {
        return new NovoPenImpl(systemId, lastInternalClockStart, relativeTime, softwareRevision, doseLog);
    }

    /**
     * Reachable only through build, so every instance carries the builder's values or defaults.
     */
    private static class NovoPenImpl implements NovoPen {
        private final long systemId;
        private final Date lastInternalClockStart;
        private final int relativeTime;
        private final String softwareRevision;
        private final DoseLog doseLog;

        NovoPenImpl(long systemId, Date lastInternalClockStart, int relativeTime,
                    String softwareRevision, DoseLog doseLog) {
            this.systemId = systemId;
            this.lastInternalClockStart = lastInternalClockStart;
            this.relativeTime = relativeTime;
            this.softwareRevision = softwareRevision;
            this.doseLog = doseLog;
        }

        @Override
        public long getSystemId() {
            return systemId;
        }

        @Override
        public String getSerialNumber() {
            // The builder has no serial number field, so this is the same for every pen it builds.
            return "";
        }

        @Override
        public String getSoftwareRevision() {
            return softwareRevision;
        }

        @Override
        public int getRelativeTime() {
            return relativeTime;
        }

        @Override
        public Date getLastInternalClockStart() {
            return lastInternalClockStart;
        }

        @Override
        public DoseLog getDoseLog() {
            return doseLog;
        }

        @Override
        public Dose getDoseLogErrorDose() {
            return null;
        }

        @Override
        public NovoPenExtensions getExtensions() {
            // Always null here; callers of getExtensions must handle a pen with no extensions.
            return null;
        }

        @Override
        public List<InvalidatedLogsPeriod> getDoseLogInvalidPeriods() {
            // Collections.emptyList is immutable, so trying to add to the returned list throws
            // UnsupportedOperationException.
            return Collections.emptyList();
        }
    }
}
