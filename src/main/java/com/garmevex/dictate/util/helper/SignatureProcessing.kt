package com.garmevex.dictate.util.helper

import android.graphics.Bitmap
import android.graphics.Color

/** The signature cut to the bounds of its ink (its non-transparent pixels); null when it has none. */
fun Bitmap.processSignature(): Bitmap? {
    var left = width
    var top = height
    var right = -1
    var bottom = -1
    val row = IntArray(width)
    for (y in 0 until height) {
        getPixels(row, 0, width, 0, y, width, 1)
        for (x in 0 until width) {
            if (Color.alpha(row[x]) != 0) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                bottom = y
            }
        }
    }
    if (right < 0) return null
    return Bitmap.createBitmap(this, left, top, right - left + 1, bottom - top + 1)
}
