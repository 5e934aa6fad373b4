/*
 * Wraps a failure during pen synchronisation and records how far the transfer got. The
 * ConnectionErrorCode is mapped onto the shared SdkError.Code. Progress figures are copied out of
 * an optional SynchronizationState when the error is built. The two shorter constructors delegate
 * to the full one, and the ApduException variant fixes the code to APDU_EXCEPTION.
 * getExtendedMessage adds these figures after the base report.
 */
package com.pelbera.digitalhealth.novopen.sdk;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;

import java.util.Optional;

/**
 * Connection errors are errors that might occur while doing pen synchronisation. The errors often
 * include a {@link SynchronizationState} which contains the current state of the synchronisation.
 */
public class ConnectionError extends SdkError {

    public final SynchronizationState.State synchronizationState;
    public final int connectedTime;
    public final int daysTransferred;
    public final int daysNotTransferred;
    public final int numberDosesTransferred;

    public ConnectionError(String message, Throwable cause, ConnectionErrorCode code,
                    SynchronizationState synchronizationState, int connectedTime,
                    int numberDosesTransferred) {

        // code.code reads the nested enum's private field, so a null ConnectionErrorCode throws
        // NullPointerException here rather than falling back to UNKNOWN as SdkError does for a
        // null Code.
        super(message, cause, code.code);
        this.numberDosesTransferred = numberDosesTransferred;
        this.connectedTime = connectedTime;

        // With no state supplied, both day counts become -1, which keeps them apart from a real
        // count of zero.
        this.daysTransferred = Optional.ofNullable(synchronizationState)
                .map(SynchronizationState::getDaysTransferred)
                .orElse(-1);

        this.daysNotTransferred = Optional.ofNullable(synchronizationState)
                .map(SynchronizationState::getDaysNotTransferred)
                .orElse(-1);

        // Only the State value is kept, not the SynchronizationState object; it is null when no
        // state was given.
        this.synchronizationState = Optional.ofNullable(synchronizationState)
                .map(SynchronizationState::getState)
                .orElse(null);
    }

    public ConnectionError(String message, ConnectionErrorCode code,
                    SynchronizationState synchronizationState, int connectedTime,
                    int numberDosesTransferred) {
        this(message, null, code, synchronizationState, connectedTime, numberDosesTransferred);
    }

    public ConnectionError(String message, ApduException cause,
                    SynchronizationState synchronizationState, int connectedTime,
                    int numberDosesTransferred) {
        this(message, cause, ConnectionErrorCode.APDU_EXCEPTION, synchronizationState,
                connectedTime, numberDosesTransferred);
    }

    @Override
    public String getExtendedMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getExtendedMessage());
        // A missing state is printed as the text "null".
        sb.append("\nsynchronizationState: ").append(synchronizationState);
        sb.append("\nconnectedTime: ").append(connectedTime);
        sb.append("\ndaysTransferred: ").append(daysTransferred);
        sb.append("\ndaysNotTransferred: ").append(daysNotTransferred);
        sb.append("\nnumberDosesTransferred: ").append(numberDosesTransferred);
        return sb.toString();
    }

    /**
     * Limits connection errors to four codes, each wrapping the SdkError.Code of the same name;
     * getCode returns that wrapped code.
     */
    public enum ConnectionErrorCode {
        TAG_LOST(SdkError.Code.TAG_LOST),
        OTHER_NFC_EXCEPTION(SdkError.Code.OTHER_NFC_EXCEPTION),
        APDU_EXCEPTION(SdkError.Code.APDU_EXCEPTION),
        DOSE_LOG_NOT_AVAILABLE(SdkError.Code.DOSE_LOG_NOT_AVAILABLE);

        private final Code code;

        ConnectionErrorCode(SdkError.Code code) {
            this.code = code;
        }
    }
}
