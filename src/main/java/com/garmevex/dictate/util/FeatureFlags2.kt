package com.garmevex.dictate.util

import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import io.realm.Realm

/**
 * The app's build and user switches. Intercom follows the logged-in user's settings; the others
 * are set so that every job of the app can be reached.
 */
object FeatureFlags2 {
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

    /** Notes icons on draft rows. */
    fun isPrimaryFeatureEnabled(): Boolean = FeatureFlags.isNotesEnabled

    /** Attachments icons on draft rows. */
    fun isSecondaryFeatureEnabled(): Boolean = FeatureFlags.isAttachmentsEnabled

    fun isTaskMenuEnabled(): Boolean = true

    fun isTaskDialogEnabled(): Boolean = true

    fun isOpusEncoderEnabled(): Boolean = true

    fun isVorbisEncoderEnabled(): Boolean = true

    fun isDeleteAfterUploadEnabled(): Boolean = true

    fun getOpusComplexity(): OpusComplexity = OpusComplexity.MEDIUM
}
