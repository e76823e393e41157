/*
 * Stand-in for io.tpro.timelineview, the maker's own timeline view library, which is not served.
 * TimelineBarsView draws the bars it is given, one per tick from the left, and the cursor at a
 * tick; when the bars are wider than the view it scrolls so the cursor stays in sight.
 */
package io.tpro.timelineview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class TimelineBarsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val cursorPaint = Paint().apply { color = Color.RED; strokeWidth = 2f }
    private val barWidth = 6f * resources.displayMetrics.density
    private var bars: List<Bar> = emptyList()
    private var cursor = 0

    val barCount: Int
        get() = bars.size

    fun setBars(bars: List<Bar>, cursor: Int) {
        this.bars = bars
        this.cursor = cursor.coerceIn(0, bars.size)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        val cursorX = cursor * barWidth
        val shift = if (cursorX > width) cursorX - width else 0f
        bars.forEachIndexed { index, bar ->
            val left = index * barWidth - shift
            if (left + barWidth < 0 || left > width) return@forEachIndexed
            val half = bar.height * middle
            canvas.drawRect(left + 1, middle - half, left + barWidth - 1, middle + half, barPaint)
        }
        canvas.drawLine(cursorX - shift, 0f, cursorX - shift, height.toFloat(), cursorPaint)
    }
}
