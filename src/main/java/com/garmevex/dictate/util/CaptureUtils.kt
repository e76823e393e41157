package com.garmevex.dictate.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object CaptureUtils {
    /** The last snapshot taken, shown behind the recorder while it opens. */
    var screen: Bitmap? = null
        private set

    /** Takes a snapshot of the view as it is drawn now. */
    fun captureScreen(view: View) {
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        screen = bitmap
    }
}
