/*
 * Stand-in for Fotoapparat's CameraView (io.fotoapparat.view), not served: the camera's preview.
 * The camera is a device, so the view holds the frame it "sees": one a test supplies, else a
 * plain grey image of the view's size.
 */
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The frame the camera sees. */
    var frame: Bitmap? = null

    internal fun capture(): Bitmap = frame ?: Bitmap.createBitmap(
        if (width > 0) width else 640,
        if (height > 0) height else 480,
        Bitmap.Config.ARGB_8888
    ).apply { eraseColor(Color.GRAY) }
}
