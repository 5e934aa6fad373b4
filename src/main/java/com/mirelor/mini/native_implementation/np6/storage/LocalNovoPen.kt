/*
 * Builds a stored snapshot of a pen that implements the SDK's NovoPen interface. The secondary
 * constructor copies the scalar fields from any NovoPen and rewraps the nested dose log, error
 * dose, extensions and invalid periods in the local storage types. The getters then hand back
 * those stored values.
 */
package com.mirelor.mini.native_implementation.np6.storage

import com.pelbera.digitalhealth.novopen.sdk.Dose
import com.pelbera.digitalhealth.novopen.sdk.DoseLog
import com.pelbera.digitalhealth.novopen.sdk.InvalidatedLogsPeriod
import com.pelbera.digitalhealth.novopen.sdk.NovoPen

import java.util.Date

data class LocalNovoPen(
        private val systemId: Long,
        private val serialNumber: String,
        private val relativeTime: Int,
        private val softwareRevision: String,
        private val lastInternalClockStart: Date,
        private val doseLog: LocalDoseLog?,
        private val doseLogErrorDose: LocalDose?,
        private val extensions: LocalNovoPenExtensions?,
        private val invalidatedLogsPeriod: List<LocalInvalidatedLogsPeriod>
) : NovoPen {

    /**
     * The dose log and error dose stay null when the source has none, but extensions are always
     * wrapped, so a pen without extensions still yields a LocalNovoPenExtensions whose fields are
     * all null. Each invalid period is copied field by field, and an empty source list gives an
     * empty list.
     */
    constructor(pen: NovoPen) : this(
            pen.systemId,
            pen.serialNumber,
            pen.relativeTime,
            pen.softwareRevision,
            pen.lastInternalClockStart,
            if (pen.doseLog != null) LocalDoseLog(pen.doseLog) else null,
            if (pen.doseLogErrorDose != null) LocalDose(pen.doseLogErrorDose) else null,
            LocalNovoPenExtensions(pen.extensions),
            pen.doseLogInvalidPeriods.map { di -> LocalInvalidatedLogsPeriod(di.startTime, di.stopTime, di.synchronizationTime) }
    )

    override fun getSystemId(): Long = systemId

    override fun getSerialNumber(): String = serialNumber

    override fun getSoftwareRevision(): String = softwareRevision

    override fun getRelativeTime(): Int = relativeTime

    override fun getLastInternalClockStart(): Date = lastInternalClockStart

    override fun getDoseLog(): DoseLog? = doseLog

    override fun getDoseLogErrorDose(): Dose? = doseLogErrorDose

    override fun getExtensions(): LocalNovoPenExtensions? = extensions

    override fun getDoseLogInvalidPeriods(): List<InvalidatedLogsPeriod> = invalidatedLogsPeriod
}
