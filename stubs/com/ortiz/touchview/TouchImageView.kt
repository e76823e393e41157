/*
 * Stand-in for TouchImageView (com.ortiz.touchview), which is not served: an ImageView whose taps
 * go to a GestureDetector.OnDoubleTapListener, and where a double tap the listener leaves
 * unconsumed zooms the image in to twice its size or back out.
 */
package com.ortiz.touchview

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var doubleTapListener: GestureDetector.OnDoubleTapListener? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean =
            doubleTapListener?.onSingleTapConfirmed(e) ?: false

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (doubleTapListener?.onDoubleTap(e) != true) {
                val zoom = if (scaleX > 1f) 1f else 2f
                scaleX = zoom
                scaleY = zoom
            }
            return true
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean =
            doubleTapListener?.onDoubleTapEvent(e) ?: false
    })

    fun setOnDoubleTapListener(listener: GestureDetector.OnDoubleTapListener) {
        doubleTapListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event) || super.onTouchEvent(event)
}
