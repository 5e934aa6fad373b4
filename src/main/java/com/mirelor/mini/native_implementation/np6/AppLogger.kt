package com.mirelor.mini.native_implementation.np6

import android.util.Log
import com.pelbera.digitalhealth.novopen.sdk.Logger

/**
 * Passes the NovoPen SDK's log lines to Android's log.
 */
object AppLogger : Logger {
    override fun d(tag: String?, message: String?) {
        Log.d(tag, message ?: "")
    }

    override fun e(tag: String?, message: String?, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
