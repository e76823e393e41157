package com.garmevex.dictate.device

import android.content.Context

/** What the app takes on this device. */
object DeviceInfo {
    /** The bytes of the app's own files (its files and cache folders). */
    fun appFileSize(context: Context): Long =
        listOf(context.filesDir, context.cacheDir).sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } }
}
