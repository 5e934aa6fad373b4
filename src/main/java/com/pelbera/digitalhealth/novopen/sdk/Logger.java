package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Receives the SDK's log lines.
 */
public interface Logger {

    void d(String tag, String message);

    void e(String tag, String message, Throwable throwable);
}
