/*
 * A fixed dose log built from one NFC read, where the whole list counts as the last
 * synchronisation's doses.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.DoseLog;

import java.util.Date;
import java.util.List;

/**
 * A dose log as read over NFC: every dose in it came with this synchronisation.
 */
public class DoseLogNfc implements DoseLog {

    private final List<Dose> doses;
    private final Date lastDoseLogSynchronization;

    public DoseLogNfc(List<Dose> doses, Date lastDoseLogSynchronization) {
        // Kept by reference, so later changes to the caller's list show in getDoses,
        // getLastSynchronizedDoses and getSize alike.
        this.doses = doses;
        this.lastDoseLogSynchronization = lastDoseLogSynchronization;
    }

    @Override
    public List<Dose> getDoses() {
        return doses;
    }

    @Override
    public int getSize() {
        return doses.size();
    }

    @Override
    public Date getLastDoseLogSynchronization() {
        return lastDoseLogSynchronization;
    }

    @Override
    public List<Dose> getLastSynchronizedDoses() {
        // The same list object as getDoses, because every dose in this log arrived with the one
        // synchronisation.
        return doses;
    }
}
