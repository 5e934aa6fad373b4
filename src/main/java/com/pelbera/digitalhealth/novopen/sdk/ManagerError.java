/*
 * Built only through two factories that fix the code to UNKNOWN or STORAGE_OPERATION_IN_PROGRESS;
 * neither code sets the pen communication error flag.
 */
package com.pelbera.digitalhealth.novopen.sdk;

public class ManagerError extends SdkError {

    private ManagerError(String message, Throwable cause, Code code) {
        super(message, cause, code);
    }

    public static ManagerError unknown(String message, Throwable cause) {
        return new ManagerError(message, cause, Code.UNKNOWN);
    }

    public static ManagerError storageInProgress(String message, Throwable cause) {
        return new ManagerError(message, cause, Code.STORAGE_OPERATION_IN_PROGRESS);
    }
}
