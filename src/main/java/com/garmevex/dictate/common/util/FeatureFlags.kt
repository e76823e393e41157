package com.garmevex.dictate.common.util

import com.garmevex.dictate.rules.domain.interactor.mixer.MixEncoder
import com.garmevex.dictate.rules.domain.interactor.mixer.MixOutputFormat
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.helper.RECORDING_SAMPLE_RATE
import io.realm.Realm

/**
 * The app's build and user switches. Intercom follows the logged-in user's settings; the others
 * are set so that every job of the app can be reached.
 */
object FeatureFlags {
    /** Sound, light and vibration of the "recording stopped" alert. */
    fun isEnabled(): Boolean = true

    val isNotesEnabled: Boolean = true

    val isAttachmentsEnabled: Boolean = true

    val isQrEnabled: Boolean = true

    fun isTaskHistoryEnabled(): Boolean = true

    fun isDarkModeSupported(): Boolean = true

    fun isDeviceValidationEnabled(): Boolean = true

    fun isIntercomEnabled(): Boolean {
        val realm = Realm.getDefaultInstance()
        try {
            return realm.loadValidUser()?.userSettings?.intercomEnabled ?: false
        } finally {
            realm.close()
        }
    }

    fun isMultiUser(): Boolean = true

    fun shouldHideMiscImage(): Boolean = false

    fun isBiometricEnabled(): Boolean = true

    fun isTaskMenuEnabled(): Boolean = true

    fun isTaskDialogEnabled(): Boolean = true

    fun isOpusEncoderEnabled(): Boolean = true

    fun isVorbisEncoderEnabled(): Boolean = true

    fun isDeleteAfterUploadEnabled(): Boolean = true

    fun getOpusComplexity(): OpusComplexity = OpusComplexity.MEDIUM

    /** The stretch of a dictation the recorder's timeline spans across a screen that wide: one 100 ms bar per 4 pixels. */
    fun minDurationMilliseconds(screenWidth: Int): Long = screenWidth / 4 * 100L

    /** The encoder of the mix made for sending. */
    fun uploadEncoding(): MixEncoder = MixEncoder.PCM_16BIT

    fun mixOutputFormat(): MixOutputFormat = MixOutputFormat.WAV

    fun mixEncoder(): MixEncoder = MixEncoder.PCM_16BIT

    /** The sample rate of a mix. */
    fun mixQuality(): Int = RECORDING_SAMPLE_RATE
}
