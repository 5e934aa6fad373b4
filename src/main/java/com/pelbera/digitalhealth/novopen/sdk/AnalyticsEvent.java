/*
 * Immutable pairing of an event name with its attribute set, using public final fields and no
 * validation, so either part may be null. Attributes holds session, time, duration and text
 * fields, and its toString prints all of them.
 */
package com.pelbera.digitalhealth.novopen.sdk;

/**
 * An analytics event: its name and its attributes. Optional attributes are null when not known.
 */
public class AnalyticsEvent {

    public final EventName eventName;
    public final Attributes attributes;

    public AnalyticsEvent(EventName eventName, Attributes attributes) {
        this.eventName = eventName;
        this.attributes = attributes;
    }

    public static class Attributes {
        public final String sessionId;
        /** Epoch milliseconds. */
        public final long timestamp;
        /** Milliseconds. */
        public final int duration;
        public final String message;
        public final String throwable;
        public final String sdkVersion;

        /**
         * Stores the arguments as given; throwable is text rather than a Throwable, so the event
         * holds no live exception object.
         */
        public Attributes(String sessionId, long timestamp, int duration, String message,
                          String throwable, String sdkVersion) {
            this.sessionId = sessionId;
            this.timestamp = timestamp;
            this.duration = duration;
            this.message = message;
            this.throwable = throwable;
            this.sdkVersion = sdkVersion;
        }

        @Override
        public String toString() {
            // Prints every field in declaration order, with null ones shown as "null";
            // AnalyticsEvent itself has no toString.
            return "sessionId=" + sessionId + ", timestamp=" + timestamp + ", duration=" + duration
                    + ", message=" + message + ", throwable=" + throwable + ", sdkVersion=" + sdkVersion;
        }
    }
}
