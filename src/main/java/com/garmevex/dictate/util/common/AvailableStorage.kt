package com.garmevex.dictate.util.common

import android.os.Environment
import android.os.StatFs

object AvailableStorage {
    /** Bytes free for the app on the volume that holds its files. */
    fun freeBytes(): Long = StatFs(Environment.getDataDirectory().path).availableBytes
}
