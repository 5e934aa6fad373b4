/*
 * Flat record of one tracked analytics event; id defaults to zero and is the only field without
 * Gson's @Expose mark.
 */
package com.mirelor.mini.native_implementation.np6

import com.google.gson.annotations.Expose

data class AnalyticsExportEvent(
        val id: Long = 0,
        @Expose val event: String,
        @Expose val duration: Int,
        @Expose val message: String?,
        @Expose val sdkVersion: String?,
        @Expose val sessionId: String?,
        @Expose val throwable: String?,
        @Expose val timestamp: Long
)
