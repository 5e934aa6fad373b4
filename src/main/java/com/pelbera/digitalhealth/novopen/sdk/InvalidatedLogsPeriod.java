package com.pelbera.digitalhealth.novopen.sdk;

import java.util.Date;

/**
 * A period whose dose log entries the pen marked invalid.
 */
public interface InvalidatedLogsPeriod {

    Date getStartTime();

    Date getStopTime();

    Date getSynchronizationTime();
}
