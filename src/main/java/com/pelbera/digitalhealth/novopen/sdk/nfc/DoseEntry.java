/*
 * An immutable holder for one entry of a pen's dose log that returns each constructor value
 * unchanged. Only validity is computed, by testing one bit of the pen status; priming and drug are
 * fixed answers, not stored values.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.Dose;

import java.util.Date;

/**
 * A dose as read from the pen's dose log. The pen tells neither priming nor drug, so both are
 * null; the dose is valid when its pen status carries the VALID flag.
 */
public class DoseEntry implements Dose {

    private final int secondsSinceInternalClockStart;
    private final float units;
    /**
     * Bit set as read from the pen; isValid looks only at the VALID bit, and every other bit is
     * kept but not interpreted here.
     */
    private final int penStatus;
    private final int statusReporter;
    /**
     * Stored as given: this class never converts between secondsSinceInternalClockStart and this
     * wall-clock time, so the caller must keep the two consistent.
     */
    private final Date doseTime;
    private final Date synchronizedDate;

    public DoseEntry(int secondsSinceInternalClockStart, float units, int penStatus,
                     int statusReporter, Date doseTime, Date synchronizedDate) {
        this.secondsSinceInternalClockStart = secondsSinceInternalClockStart;
        this.units = units;
        this.penStatus = penStatus;
        this.statusReporter = statusReporter;
        this.doseTime = doseTime;
        this.synchronizedDate = synchronizedDate;
    }

    @Override
    public Date getDoseTime() {
        return doseTime;
    }

    @Override
    public int getSecondsSinceInternalClockStart() {
        return secondsSinceInternalClockStart;
    }

    @Override
    public float getUnits() {
        return units;
    }

    @Override
    public Date getSynchronizedDate() {
        return synchronizedDate;
    }

    @Override
    public int getPenStatus() {
        return penStatus;
    }

    @Override
    public int getStatusReporter() {
        return statusReporter;
    }

    @Override
    public boolean isValid() {
        // Masks the status with VALID's bit, so a status of 0 is never valid, and other bits set
        // beside that one leave the answer unchanged.
        return (penStatus & PenStatus.VALID.bitFlag) != 0;
    }

    @Override
    public String getPriming() {
        return null;
    }

    @Override
    public String getDrug() {
        return null;
    }
}
