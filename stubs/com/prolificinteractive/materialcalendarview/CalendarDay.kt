/*
 * Stand-in for material-calendarview (com.prolificinteractive.materialcalendarview). Its served
 * 1.4.3 build is made against the old support library, which can't be had next to AndroidX. Only
 * the members the project calls. CalendarDay: one day, with a month counted from 0.
 */
package com.prolificinteractive.materialcalendarview

import java.util.Calendar

data class CalendarDay(val year: Int, val month: Int, val day: Int) : Comparable<CalendarDay> {
    override fun compareTo(other: CalendarDay) = compareValuesBy(this, other, { it.year }, { it.month }, { it.day })

    internal fun calendar(): Calendar = Calendar.getInstance().apply { clear(); set(year, month, day) }

    companion object {
        @JvmStatic
        fun from(year: Int, month: Int, day: Int) = CalendarDay(year, month, day)

        @JvmStatic
        fun from(calendar: Calendar) =
            CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        @JvmStatic
        fun today() = from(Calendar.getInstance())
    }
}
