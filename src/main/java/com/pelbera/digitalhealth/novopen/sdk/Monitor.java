package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Receives the SDK's analytics events.
 */
public interface Monitor {

    void trackEvent(AnalyticsEvent analyticsEvent);
}
