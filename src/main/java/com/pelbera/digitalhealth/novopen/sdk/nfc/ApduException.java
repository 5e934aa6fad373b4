package com.pelbera.digitalhealth.novopen.sdk.nfc;

/**
 * A command sent to the pen over NFC (an APDU) failed or got an error status back.
 */
public class ApduException extends Exception {

    public ApduException(String message) {
        super(message);
    }
}
