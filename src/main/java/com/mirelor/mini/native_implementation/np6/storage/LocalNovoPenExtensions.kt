/*
 * Holds a pen's configuration details (configuration read, activation, registration and dose log
 * start times, model, colour, drug and custom name) as nullable values behind the SDK's
 * NovoPenExtensions interface. The secondary constructor copies them from another instance, and
 * each getter returns the stored value.
 */
package com.mirelor.mini.native_implementation.np6.storage

import com.pelbera.digitalhealth.novopen.sdk.NovoPenExtensions
import com.pelbera.digitalhealth.novopen.sdk.PenColour
import com.pelbera.digitalhealth.novopen.sdk.PenModel

import java.util.Date

data class LocalNovoPenExtensions(
        private val lastConfigurationRead: Date?,
        private val activationTime: Date?,
        private val registrationTime: Date?,
        private val doseLogStartDate: Date?,
        private val penModel: PenModel?,
        private val penColour: PenColour?,
        private val penDrug: String?,
        private val customName: String?
) : NovoPenExtensions {

    /**
     * Accepts a null source, so LocalNovoPen can pass a pen's extensions without checking them
     * first. Every field then becomes null, which gives an instance that reports no data instead
     * of a null reference.
     */
    constructor(conf: NovoPenExtensions?) : this(
            conf?.lastConfigurationRead,
            conf?.activationTime,
            conf?.registrationTime,
            conf?.doseLogStartDate,
            conf?.penModel,
            conf?.penColour,
            conf?.penDrug,
            conf?.customName
    )

    override fun getLastConfigurationRead(): Date? = lastConfigurationRead

    override fun getActivationTime(): Date? = activationTime

    override fun getRegistrationTime(): Date? = registrationTime

    override fun getDoseLogStartDate(): Date? = doseLogStartDate

    override fun getPenModel(): PenModel? = penModel

    override fun getPenColour(): PenColour? = penColour

    override fun getPenDrug(): String? = penDrug

    override fun getCustomName(): String? = customName
}
