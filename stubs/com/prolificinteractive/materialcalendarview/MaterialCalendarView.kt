/*
 * Stand-in for material-calendarview's MaterialCalendarView (see CalendarDay.kt): a month grid
 * with previous / next buttons. In range mode the first tap picks a day, the second the other end
 * of the range, a third starts again; days after the maximum date can't be picked.
 */
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var selectionMode: Int = SELECTION_MODE_SINGLE
    private var maximumDate: CalendarDay? = null
    private var first: CalendarDay? = null
    private var last: CalendarDay? = null
    private var shown: Calendar = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
    private val title = TextView(context).apply { gravity = Gravity.CENTER }
    private val grid = LinearLayout(context).apply { orientation = VERTICAL }
    /** The theme's text colour (day and night), with its disabled value for days that can't be picked. */
    private val dayColors = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary)).run {
        getColorStateList(0).also { recycle() }
    }

    /** Every day from the first picked to the last, in order. */
    val selectedDates: List<CalendarDay>
        get() {
            val start = first ?: return emptyList()
            val end = last ?: start
            val days = mutableListOf<CalendarDay>()
            val c = start.calendar()
            while (CalendarDay.from(c) <= end) {
                days += CalendarDay.from(c)
                c.add(Calendar.DAY_OF_MONTH, 1)
            }
            return days
        }

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            addView(Button(context).apply { text = "<"; setOnClickListener { move(-1) } })
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply { text = ">"; setOnClickListener { move(1) } })
        })
        addView(grid)
        draw()
    }

    fun selectRange(from: CalendarDay, to: CalendarDay) {
        first = minOf(from, to)
        last = maxOf(from, to)
        shown = first!!.calendar().apply { set(Calendar.DAY_OF_MONTH, 1) }
        draw()
    }

    fun state() = State()

    inner class State {
        fun edit() = this

        fun setMaximumDate(day: CalendarDay?) = apply { maximumDate = day }

        fun commit() = draw()
    }

    /**
     * Moves any number of months with no bound, unlike the library, which shows only the months
     * between its minimum and maximum dates and stops its arrows at the ends; here, months past
     * the maximum are still shown, with their days disabled.
     */
    private fun move(months: Int) {
        shown.add(Calendar.MONTH, months)
        draw()
    }

    private fun pick(day: CalendarDay) {
        val start = first
        when {
            selectionMode != SELECTION_MODE_RANGE || start == null || last != null -> { first = day; last = null }
            else -> { first = minOf(start, day); last = maxOf(start, day) }
        }
        draw()
    }

    private fun draw() {
        title.text = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shown.time)
        grid.removeAllViews()
        val c = shown.clone() as Calendar
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.firstDayOfWeek + 7) % 7))
        val selected = selectedDates.toSet()
        repeat(6) {
            val row = LinearLayout(context)
            repeat(7) {
                val day = CalendarDay.from(c)
                val inMonth = day.month == shown.get(Calendar.MONTH)
                val enabled = inMonth && maximumDate.let { max -> max == null || day <= max }
                row.addView(TextView(context).apply {
                    text = if (inMonth) day.day.toString() else ""
                    gravity = Gravity.CENTER
                    isEnabled = enabled
                    setTextColor(dayColors)
                    // Half-transparent: light blue on a day ground, dark blue on a night one.
                    if (day in selected && inMonth) setBackgroundColor(Color.argb(0x80, 0x3f, 0x8b, 0xd1))
                    if (enabled) setOnClickListener { pick(day) }
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                c.add(Calendar.DAY_OF_MONTH, 1)
            }
            grid.addView(row)
        }
    }

    companion object {
        const val SELECTION_MODE_SINGLE = 1
        const val SELECTION_MODE_RANGE = 3
    }
}
