package com.pelbera.digitalhealth.novopen.sdk;

import java.util.Date;

/**
 * One dose of a pen's dose log.
 */
public interface Dose {

    Date getDoseTime();

    int getSecondsSinceInternalClockStart();

    /** NaN when the pen gave no readable value. */
    float getUnits();

    Date getSynchronizedDate();

    /** {@link PenStatus} bit flags. */
    int getPenStatus();

    /** {@link StatusReporter} bit flags. */
    int getStatusReporter();

    boolean isValid();

    String getPriming();

    String getDrug();

    enum PenStatus {
        VALID(1);

        public final int bitFlag;

        PenStatus(int bitFlag) {
            this.bitFlag = bitFlag;
        }
    }

    enum StatusReporter {
        MEDICATION_COURSE_COMPLETE(1);

        public final int bitFlag;

        StatusReporter(int bitFlag) {
            this.bitFlag = bitFlag;
        }
    }
}
