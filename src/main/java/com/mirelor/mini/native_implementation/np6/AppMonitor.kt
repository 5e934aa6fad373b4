/*
 * Receives SDK analytics events through the Monitor interface, logs them, and forwards them to App
 * Center Analytics as a map of strings. For each non-null event, the attributes are copied into
 * that map: optional ones only when present, and message and throwable cut to 125 characters. The
 * same attributes, untrimmed, also go into an AnalyticsExportEvent passed to save before the App
 * Center call. Null events are ignored.
 */
package com.mirelor.mini.native_implementation.np6

import android.util.Log
import com.microsoft.appcenter.analytics.Analytics
import com.pelbera.digitalhealth.novopen.sdk.AnalyticsEvent
import com.pelbera.digitalhealth.novopen.sdk.Monitor
import java.util.HashMap
import kotlin.math.min

object AppMonitor: Monitor {
    /**
     * Keeps at most the first maxSize characters, and min stops substring from overrunning short
     * strings. For example, a 40-character message with maxSize 125 comes back whole, while a
     * 300-character one yields its first 125.
     */
    private fun trimMessageToSize(message: String, maxSize: Int): String {
        return message.substring(0, min(maxSize, message.length))
    }

    override fun trackEvent(analyticsEvent: AnalyticsEvent?){
        if(analyticsEvent != null) {
            Log.d("TRACK_EVENT", "eventName: ${analyticsEvent.eventName}, attributes: ${analyticsEvent.attributes}")
            val map = HashMap<String, String>()
            analyticsEvent.attributes.sessionId?.let { map["sessionId"] = it }
            map["timestamp"] = analyticsEvent.attributes.timestamp.toString()
            map["duration"] = analyticsEvent.attributes.duration.toString()
            analyticsEvent.attributes.message?.let {
                map["message"] = trimMessageToSize(
                    it,
                    125
                )
            }
            analyticsEvent.attributes.throwable?.let {
                map["throwable"] = trimMessageToSize(
                    it,
                    125
                )
            }
            analyticsEvent.attributes.sdkVersion?.let { map["sdkVersion"] = it }
            save(
                event = AnalyticsExportEvent(
                    id = 0,
                    event = analyticsEvent.eventName.name,
                    duration = analyticsEvent.attributes.duration,
                    message = analyticsEvent.attributes.message,
                    sdkVersion = analyticsEvent.attributes.sdkVersion,
                    sessionId = analyticsEvent.attributes.sessionId,
                    throwable = analyticsEvent.attributes.throwable,
                    timestamp = analyticsEvent.attributes.timestamp
                )
            )
            // The event name here comes from toString, whereas the export record above took
            // eventName.name.
            Analytics.trackEvent(analyticsEvent.eventName.toString(), map)
        }
    }

    private fun save(event: AnalyticsExportEvent) {

    }
}
