/*
 * Common unchecked base for the SDK's errors. Each error carries a non-null Code that links it to
 * an EventName and a flag for pen communication failures. Subclasses pick the Code through their
 * own enums or factories. getExtendedMessage turns the cause chain into a readable report.
 * Equality ignores message and cause and compares only the concrete class and the code.
 */
package com.pelbera.digitalhealth.novopen.sdk;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;

import java.util.Objects;

/**
 * Base class for all SDK errors.
 */
public abstract class SdkError extends RuntimeException {

    private final Code code;

    public SdkError(String message, Throwable cause, Code code) {
        super(message, cause);
        // A null code becomes UNKNOWN, so getCode never returns null.
        this.code = code == null ? Code.UNKNOWN : code;
    }

    public SdkError(String message, Code code) {
        this(message, null, code);
    }

    public SdkError(String message, ApduException cause) {
        this(message, cause, Code.APDU_EXCEPTION);
    }

    public Code getCode() {
        return code;
    }

    public String getExtendedMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Code: ").append(getCode()).append(", message: ").append(getMessage()).append("\n");
        Throwable cause = getCause();

        // Causes that are SdkErrors expand recursively, including their own causes. Any other
        // cause adds one line with its simple class name and message and is not followed further.
        // For example, a ConnectionError caused by an ApduException yields "Code: APDU_EXCEPTION,
        // message: ..." followed by "Caused by" and "ApduException: ...".
        if (cause instanceof SdkError) {
            sb.append("Caused by\n").append(((SdkError) cause).getExtendedMessage());
        } else if (cause != null) {
            sb.append("Caused by\n").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
        }

        return sb.toString();
    }

    /**
     * Returns the {@link ApduException} if the exception was caused by a APDU exception, and null
     * otherwise.
     */
    public ApduException getApduException() {
        Throwable cause = getCause();
        // Only the direct cause is checked, so an ApduException nested two levels deep gives null.
        if (cause instanceof ApduException) {
            return (ApduException) cause;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact runtime class must match, so different subclasses never compare equal. Two
        // errors of one class with the same code are equal even when their messages differ.
        if (o == null || getClass() != o.getClass()) return false;
        SdkError sdkError = (SdkError) o;
        return code == sdkError.code;
    }

    @Override
    public int hashCode() {
        // Hashes only the code, matching the fields equals compares.
        return Objects.hash(code);
    }

    public enum Code {
        OTHER_NFC_TAG(EventName.NPSDK_SYNCHRONISE_OTHER_NFC_TAG),
        TAG_LOST(EventName.NPSDK_SYNCHRONISE_TAG_LOST, true),
        NOT_A_NOVO_PEN(EventName.NPSDK_SYNCHRONISE_NOT_A_NOVO_PEN, true),
        DOSE_LOG_NOT_AVAILABLE(EventName.NPSDK_SYNCHRONISE_DOSE_LOG_NOT_AVAILABLE, true),
        APDU_EXCEPTION(EventName.NPSDK_SYNCHRONISE_APDU_EXCEPTION, true),
        UNSUPPORTED_FIRMWARE_VERSION(EventName.NPSDK_SYNCHRONISE_UNSUPPORTED_FIRMWARE_VERSION, true),
        FAILED_LOADING_STORED_NOVO_PENS(EventName.NPSDK_STORAGE_LOAD_NOVO_PEN_FAILED),
        FAILED_DELETING_STORAGE(EventName.NPSDK_STORAGE_DELETE_ALL_FAILED),
        UNKNOWN(EventName.NPSDK_MANAGER_ERROR_UNKNOWN),
        SAVING_NOVO_PEN_FAILED(EventName.NPSDK_STORAGE_SAVING_NOVO_PEN_FAILED),
        DELETING_NOVO_PEN_FAILED(EventName.NPSDK_STORAGE_DELETING_NOVO_PEN_FAILED),
        INVALID_SYSTEM_ID(EventName.NPSDK_STORAGE_INVALID_SYSTEM_ID),
        INVALID_CONFIGURATION(EventName.NPSDK_STORAGE_INVALID_CONFIGURATION),
        INVALID_DOSE_LOG(EventName.NPSDK_STORAGE_INVALID_DOSE_LOG),
        NEWER_DOSE_LOG_EXISTS(EventName.NPSDK_STORAGE_NEWER_DOSE_LOG_EXISTS),
        STORAGE_OPERATION_IN_PROGRESS(EventName.NPSDK_MANAGER_STORAGE_OPERATION_IN_PROGRESS),
        OTHER_NFC_EXCEPTION(EventName.NPSDK_SYNCHRONISE_OTHER_ERROR);

        /**
         * True for five codes: TAG_LOST, NOT_A_NOVO_PEN, DOSE_LOG_NOT_AVAILABLE, APDU_EXCEPTION
         * and UNSUPPORTED_FIRMWARE_VERSION. The one-argument constructor leaves every other code
         * false.
         */
        public final boolean isNovoPenCommunicationError;
        public final EventName eventName;

        Code(EventName eventName) {
            this(eventName, false);
        }

        Code(EventName eventName, boolean isNovoPenCommunicationError) {
            this.isNovoPenCommunicationError = isNovoPenCommunicationError;
            this.eventName = eventName;
        }
    }


}
