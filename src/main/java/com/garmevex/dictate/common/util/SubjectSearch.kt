package com.garmevex.dictate.common.util

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import io.realm.Realm

/** The time a subject request is made, by which the answers to older requests are told apart. */
fun currentTimestamp(): Long = System.currentTimeMillis()

/** True when the device has a camera to scan codes with. */
fun Fragment.isCameraEnabled(): Boolean =
    requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

/** The logged-in user's medical mode, in which subjects already in use are shown disabled. */
fun isMedicalFlagEnabled(): Boolean {
    val realm = Realm.getDefaultInstance()
    try {
        return realm.loadValidUser()?.userSettings?.isMedicalMode ?: false
    } finally {
        realm.close()
    }
}
