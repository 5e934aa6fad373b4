/*
 * Builds up to ten test pens, each with one dose per day. All pens share one start date in the
 * past. Each dose sits a whole number of days after that date and has a random amount.
 */
package com.mirelor.mini.native_implementation.np6.storage

import com.pelbera.digitalhealth.novopen.sdk.Dose
import com.pelbera.digitalhealth.novopen.sdk.NovoPen
import com.pelbera.digitalhealth.novopen.sdk.nfc.DoseEntry
import com.pelbera.digitalhealth.novopen.sdk.nfc.DoseLogNfc
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenImplBuilder
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil

internal object NovopenGenerator {
    private val uids = listOf(
        5740551282425856L,
        5740551282425857L,
        5740551282425858L,
        5740551282425859L,
        5740551282425860L,
        5740551282425861L,
        5740551282425862L,
        5740551282425863L,
        5740551282425864L,
        5740551282425865L
    )

    fun generate(numberOfPens: Int, numberOfDosesPrPen: Int): List<NovoPen> {
        val cal = Calendar.getInstance()

        // The start is numberOfDosesPrPen + 8 days before now. For example, 5 doses go back 13
        // days, so the last dose is 9 days ago. The loop never moves cal, so every pen gets this
        // same start.
        cal.add(Calendar.DATE, (numberOfDosesPrPen + 8) * -1)

        // Each pen takes its id from uids by index, so no more than uids.size pens fit.
        if (numberOfPens > uids.size) throw IllegalArgumentException("numberOfPens is to large")

        return mutableListOf<NovoPen>().apply {
            repeat(numberOfPens) {
                val since = cal.time

                val doses = createDoses(numberOfDosesPrPen, since)

                // Seconds from the start date to now. For example, 13 days gives 1,123,200.
                val relativeTime = (Date().time - cal.time.time) / 1_000
                val novopen = NovoPenImplBuilder(uids[it])
                    .setLastInternalClockStart(Date())
                    .setRelativeTime(relativeTime.toInt())
                    .setSoftwareRevision("01.08.01")
                    .setDoseLog(DoseLogNfc(doses, Date()))
                    .build()
                add(novopen)
            }
        }
    }

    private const val ONE_DAY_IN_SECONDS = 86_400
    private const val MAX_UNITS = 120

    private fun createDoses(numberOfDosesPrPen: Int, penStartDate: Date): ArrayList<Dose> =
        arrayListOf<Dose>().also { doses ->
            for (dayNumber in 0 until numberOfDosesPrPen) {
                // Gives 0 to 60 units in half-unit steps. For example, a draw of 0.4 gives
                // ceil(48) / 2 = 24.
                val units = (ceil(Math.random() * MAX_UNITS) / 2).toFloat()
                // Offset in seconds from the start date. For example, day 2 gives 172,800.
                val since = dayNumber * ONE_DAY_IN_SECONDS
                val currentDay = Date(penStartDate.time + since * 1_000L)
                doses.add(
                    DoseEntry(
                        since,
                        units,
                        Dose.PenStatus.VALID.bitFlag,
                        Dose.StatusReporter.MEDICATION_COURSE_COMPLETE.bitFlag,
                        currentDay,
                        currentDay
                    )
                )
            }
        }
}
