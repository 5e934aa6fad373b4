package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Errors after which a silent, automatic retry is expected to help.
 */
public class ConnectionErrorSilentRetry extends SdkError {

    /**
     * Instances come only from otherNfcTag, so the code is always OTHER_NFC_TAG.
     */
    private ConnectionErrorSilentRetry(String message, Throwable cause, Code code) {
        super(message, cause, code);
    }

    public static ConnectionErrorSilentRetry otherNfcTag(String message, Throwable cause) {
        return new ConnectionErrorSilentRetry(message, cause, Code.OTHER_NFC_TAG);
    }
}
