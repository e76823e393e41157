package com.garmevex.dictate.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

/** What the app takes on this device, and what the server is told about the device. */
object DeviceInfo {
    /** The bytes of the app's own files (its files and cache folders). */
    fun appFileSize(context: Context): Long =
        listOf(context.filesDir, context.cacheDir).sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } }

    /** This device's id (Android's ANDROID_ID), which the push token is registered under. */
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /** The device's maker and model, as the server shows it. */
    fun getDeviceName(context: Context?): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
