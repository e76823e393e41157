package com.garmevex.dictate.util

import android.content.Context

object FileDirectories {
    /** Where the local database lives. */
    fun dataDirectoryPath(context: Context): String = context.filesDir.absolutePath
}
