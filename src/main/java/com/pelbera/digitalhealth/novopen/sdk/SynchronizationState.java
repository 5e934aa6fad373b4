package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Progress of a pen synchronisation: the step reached and how many days of the dose log have been
 * transferred so far and are still to come.
 */
public class SynchronizationState {

    private final State state;
    private final int daysTransferred;
    private final int daysNotTransferred;

    public SynchronizationState(State state, int daysTransferred, int daysNotTransferred) {
        this.state = state;
        this.daysTransferred = daysTransferred;
        this.daysNotTransferred = daysNotTransferred;
    }

    public State getState() {
        return state;
    }

    public int getDaysTransferred() {
        return daysTransferred;
    }

    public int getDaysNotTransferred() {
        return daysNotTransferred;
    }

    /**
     * The steps of a synchronisation, in the order they happen.
     */
    public enum State {
        CONNECTED,
        READING_CONFIGURATION,
        READING_DOSE_LOG,
        COMPLETED
    }
}
