/*
 * Built only through two static factories because the constructor is private; each factory fixes
 * one code, and both codes are flagged as pen communication errors.
 */
package com.pelbera.digitalhealth.novopen.sdk;

/**
 * This error type indicates that no retry will generate another result.
 */
public class ConnectionErrorNoRetry extends SdkError {

    private ConnectionErrorNoRetry(String message, Throwable cause, Code code) {
        super(message, cause, code);
    }

    public static ConnectionErrorNoRetry notNovoPen(String message, Throwable cause) {
        return new ConnectionErrorNoRetry(message, cause, Code.NOT_A_NOVO_PEN);
    }

    public static ConnectionErrorNoRetry unsupportedFirmwareVersion(String message, Throwable cause) {
        return new ConnectionErrorNoRetry(message, cause, Code.UNSUPPORTED_FIRMWARE_VERSION);
    }
}
