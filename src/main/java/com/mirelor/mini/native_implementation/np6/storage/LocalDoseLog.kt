/*
 * Snapshots an SDK DoseLog as a data class, turning each entry in both dose lists into a LocalDose
 * so that the whole log compares by value.
 */
package com.mirelor.mini.native_implementation.np6.storage

import com.pelbera.digitalhealth.novopen.sdk.DoseLog
import java.util.Date

data class LocalDoseLog(
        private val doses: List<LocalDose>?,
        private val size: Int,
        private val lastDoseLogSynchronization: Date?,
        private val lastSynchronizedDoses: List<LocalDose>?) : DoseLog {
    /**
     * Null lists stay null rather than becoming empty, and size is copied as reported rather than
     * recounted from doses.
     */
    constructor(log: DoseLog) : this(log.doses?.map { LocalDose(it) }, log.size, log.lastDoseLogSynchronization, log.lastSynchronizedDoses?.map { LocalDose(it) })

    override fun getDoses(): List<LocalDose>? = doses

    override fun getSize(): Int = size

    override fun getLastDoseLogSynchronization(): Date? = lastDoseLogSynchronization

    override fun getLastSynchronizedDoses(): List<LocalDose>? = lastSynchronizedDoses
}
