package com.pelbera.digitalhealth.novopen.sdk;

import java.util.Date;
import java.util.List;

/**
 * A pen's dose log.
 */
public interface DoseLog {

    List<? extends Dose> getDoses();

    int getSize();

    /** Null when the log was never synchronised. */
    Date getLastDoseLogSynchronization();

    /** The doses the last synchronisation brought. */
    List<? extends Dose> getLastSynchronizedDoses();
}
