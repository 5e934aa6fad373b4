/*
 * Holds one invalidated log period's start, stop and synchronization times as fixed values behind
 * the SDK's InvalidatedLogsPeriod interface; each getter returns the stored Date.
 */
package com.mirelor.mini.native_implementation.np6.storage

import com.pelbera.digitalhealth.novopen.sdk.InvalidatedLogsPeriod

import java.util.Date

data class LocalInvalidatedLogsPeriod (
        private val startTime: Date,
        private val stopTime: Date,
        private val synchronizationTime: Date
) : InvalidatedLogsPeriod {

    override fun getStartTime(): Date = startTime

    override fun getStopTime(): Date = stopTime

    override fun getSynchronizationTime(): Date = synchronizationTime
}
