package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

/**
 * The id field of flavours whose ids carry a fixed prefix: the prefix is drawn before the text and
 * is not part of it.
 */
class PrefixTextInputEditText(context: Context, attrs: AttributeSet?) :
    RightButtonTextInputEditText(context, attrs) {

    private var prefix = ""
    private val basePaddingStart = paddingStart

    fun setPrefix(prefix: String) {
        this.prefix = prefix
        setPaddingRelative(basePaddingStart + paint.measureText(prefix).toInt(), paddingTop, paddingEnd, paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (prefix.isNotEmpty()) {
            canvas.drawText(prefix, basePaddingStart.toFloat() + scrollX, baseline.toFloat(), paint)
        }
    }
}
