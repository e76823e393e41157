package com.garmevex.dictate.ui.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

/** A copy of the bitmap turned clockwise by degrees; run it off the main thread. */
fun Bitmap.rotateBitmapAsync(context: Context, degrees: Float): Bitmap =
    Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, true)
