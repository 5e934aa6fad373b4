/*
 * Reports storage failures using a StorageErrorCode that maps one-to-one onto the SdkError.Code of
 * the same name; getCode returns that base code, not the nested enum.
 */
package com.pelbera.digitalhealth.novopen.sdk;

public class StorageError extends SdkError {

    public StorageError(String message, Throwable cause, StorageErrorCode code) {
        super(message, cause, code.code);
    }

    public StorageError(String message, StorageErrorCode code) {
        this(message, null, code);
    }

    /**
     * Lists eight storage codes, none of which sets the communication error flag. A null
     * StorageErrorCode throws NullPointerException when code.code is read in the constructor.
     */
    public enum StorageErrorCode {
        SAVING_NOVO_PEN_FAILED(Code.SAVING_NOVO_PEN_FAILED),
        DELETING_NOVO_PEN_FAILED(Code.DELETING_NOVO_PEN_FAILED),
        INVALID_SYSTEM_ID(Code.INVALID_SYSTEM_ID),
        INVALID_CONFIGURATION(Code.INVALID_CONFIGURATION),
        INVALID_DOSE_LOG(Code.INVALID_DOSE_LOG),
        FAILED_LOADING_STORED_NOVO_PENS(Code.FAILED_LOADING_STORED_NOVO_PENS),
        FAILED_DELETING_STORAGE(Code.FAILED_DELETING_STORAGE),
        NEWER_DOSE_LOG_EXISTS(Code.NEWER_DOSE_LOG_EXISTS);

        private final Code code;

        StorageErrorCode(Code code) {
            this.code = code;
        }
    }

}
