package com.garmevex.dictate.core.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    /** Writes the bitmap as a PNG to a new temporary file, then hands the file on. */
    fun saveToFile(bitmap: Bitmap, onSaved: (File) -> Unit) {
        val file = File.createTempFile("bitmap", ".png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        onSaved(file)
    }
}
