package com.pelbera.digitalhealth.novopen.sdk;

import android.nfc.Tag;

import java.util.List;

/**
 * Reads NovoPens over NFC.
 */
public interface Manager {

    /**
     * Reads the pen on the tag. knownPens are the pens already registered, now is the phone's time
     * in milliseconds; the callback hears the states and then either the result or the error.
     */
    void synchronize(Tag tag, List<NovoPen> knownPens, long now, SynchronizeCallback callback);
}
