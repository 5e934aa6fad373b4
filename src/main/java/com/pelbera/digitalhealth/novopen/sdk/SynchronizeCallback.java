package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Receives the progress and the outcome of {@link Manager#synchronize}.
 */
public interface SynchronizeCallback {

    void onNewState(SynchronizationState state);

    void onSuccess(SynchronizeResult result);

    void onError(SdkError error);
}
