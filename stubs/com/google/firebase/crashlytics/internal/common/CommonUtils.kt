/*
 * Stand-in for Firebase Crashlytics' internal CommonUtils (com.google.firebase:firebase-crashlytics):
 * the emulator and root checks, with only the members the project calls. A device is an emulator
 * when the build says so; it is rooted when it carries an su binary in one of the usual places.
 * The places can be set, so a test can hand a device that is rooted.
 */
package com.google.firebase.crashlytics.internal.common

import android.content.Context
import android.os.Build
import java.io.File

object CommonUtils {
    /** Where an su binary is looked for. */
    @JvmStatic
    var suPaths: List<String> = listOf("/system/xbin/su", "/system/bin/su", "/sbin/su", "/system/app/Superuser.apk")

    @JvmStatic
    fun isEmulator(context: Context): Boolean =
        Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")

    @JvmStatic
    fun isRooted(context: Context): Boolean =
        suPaths.any { File(it).exists() }
}
