package com.garmevex.dictate.util

import java.util.Locale

object TimeFormatter {
    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    fun formatShort(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val rest = seconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest)
        else String.format(Locale.US, "%d:%02d", minutes, rest)
    }

    /** Seconds (the fraction dropped) as hh:mm:ss. */
    fun formatLong(seconds: Double): String {
        val whole = seconds.toLong()
        return String.format(Locale.US, "%02d:%02d:%02d", whole / 3600, whole % 3600 / 60, whole % 60)
    }
}
