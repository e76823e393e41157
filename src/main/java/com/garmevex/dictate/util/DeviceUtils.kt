package com.garmevex.dictate.util

import android.content.Context
import android.os.Build

object DeviceUtils {
    /** Devices that get selection and reveal effects later or not at all. */
    val isSlowDevice: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    /** The app's version name. */
    fun versionText(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun supportsCircularReveal(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isSlowDevice
}
