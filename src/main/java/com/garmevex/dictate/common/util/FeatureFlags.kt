package com.garmevex.dictate.common.util

import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.util.FeatureFlags2

/** The app's feature switches. All are on in this build; Intercom follows the user's settings. */
object FeatureFlags {
    /** Sound, light and vibration of the "recording stopped" alert. */
    fun isEnabled(): Boolean = true

    val isNotesEnabled: Boolean = true

    val isAttachmentsEnabled: Boolean = true

    val isQrEnabled: Boolean = true

    fun showWaveform(): Boolean = true

    fun showTranscript(): Boolean = true

    fun isTaskHistoryEnabled(): Boolean = true

    fun isDarkModeSupported(): Boolean = true

    fun isIntercomEnabled(): Boolean = FeatureFlags2.isIntercomEnabled()

    fun getOpusComplexity(): OpusComplexity = FeatureFlags2.getOpusComplexity()
}
