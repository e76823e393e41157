// Stand-in for PinView of the pinview library (com.chaos.view), which is not served. Only the
// members the app calls: an EditText of itemCount digits, drawn as one line per digit in the line
// colour with each typed digit above its line as a dot.
package com.chaos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class PinView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    var itemCount: Int = 4
        set(value) {
            field = value
            filters = arrayOf(InputFilter.LengthFilter(value))
            invalidate()
        }

    var currentLineColor: Int = Color.GRAY
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(itemCount))
        isCursorVisible = false
        background = null
        minimumHeight = (48 * resources.displayMetrics.density).toInt()
    }

    fun setLineColor(color: Int) {
        currentLineColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cell = width.toFloat() / itemCount
        val gap = cell / 8
        val density = resources.displayMetrics.density
        paint.strokeWidth = 2 * density
        for (index in 0 until itemCount) {
            val left = index * cell + gap
            val right = (index + 1) * cell - gap
            paint.color = currentLineColor
            canvas.drawLine(left, height - paint.strokeWidth, right, height - paint.strokeWidth, paint)
            if (index < length()) {
                paint.color = currentTextColor
                canvas.drawCircle((left + right) / 2, height / 2f, 6 * density, paint)
            }
        }
    }
}
