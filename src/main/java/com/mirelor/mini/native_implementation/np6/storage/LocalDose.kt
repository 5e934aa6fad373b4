/*
 * Copies an SDK Dose into a Kotlin data class, which still implements Dose but gains value-based
 * equality, hashing and copy. The secondary constructor reads each getter of the source once, and
 * each override just returns the matching stored field.
 */
package com.mirelor.mini.native_implementation.np6.storage

import com.pelbera.digitalhealth.novopen.sdk.Dose
import java.util.Date

data class LocalDose(
        private val doseTime: Date,
        private val secondsSinceInternalClockStart: Int,
        private val units: Float,
        private val synchronizedDate: Date,
        private val penStatus: Int,
        private val statusReporter: Int,
        private val isValid: Boolean,
        private val priming: String?,
        private val drug: String?) : Dose {
    /**
     * The Date objects received from the source are stored as they are, without making new Date
     * instances.
     */
    constructor(dose : Dose) : this(dose.doseTime, dose.secondsSinceInternalClockStart, dose.units, dose.synchronizedDate, dose.penStatus, dose.statusReporter, dose.isValid, dose.priming, dose.drug)

    override fun getDoseTime(): Date = doseTime

    override fun getSecondsSinceInternalClockStart(): Int = secondsSinceInternalClockStart

    override fun getUnits(): Float = units

    override fun getSynchronizedDate(): Date = synchronizedDate

    override fun getPenStatus(): Int = penStatus

    override fun getStatusReporter(): Int = statusReporter

    override fun isValid(): Boolean = isValid

    override fun getDrug(): String? = drug

    override fun getPriming(): String? = priming
}
