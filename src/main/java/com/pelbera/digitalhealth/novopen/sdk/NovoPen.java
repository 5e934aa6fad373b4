package com.pelbera.digitalhealth.novopen.sdk;

import java.util.Date;
import java.util.List;

/**
 * A NovoPen as read over NFC.
 */
public interface NovoPen {

    long getSystemId();

    String getSerialNumber();

    String getSoftwareRevision();

    /** Seconds since the pen's internal clock started. */
    int getRelativeTime();

    Date getLastInternalClockStart();

    DoseLog getDoseLog();

    /** The dose at which reading the dose log failed, or null. */
    Dose getDoseLogErrorDose();

    NovoPenExtensions getExtensions();

    List<InvalidatedLogsPeriod> getDoseLogInvalidPeriods();
}
