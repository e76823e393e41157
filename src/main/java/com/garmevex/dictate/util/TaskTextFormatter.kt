package com.garmevex.dictate.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.Task
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The styled text of task and subject rows. */
object TaskTextFormatter {
    /** How the server writes a subject's admission. */
    private val admitParseDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    /**
     * The subject's name (or noName) in the title style, and below it its id and date of birth.
     * The second value is the name as plain text.
     */
    fun format(
        task: Task,
        titleSpan: TextAppearanceSpan,
        numberSpan: TextAppearanceSpan,
        dateFormat: SimpleDateFormat,
        birthDateFormat: SimpleDateFormat,
        noName: String
    ): Pair<CharSequence, String> {
        val name = subjectName(task.subject, noName)
        val text = SpannableStringBuilder()
        text.append(name, titleSpan)
        text.append("\n")
        text.append(idAndBirth(task.subject, dateFormat, birthDateFormat), numberSpan)
        return text to name
    }

    /** As format, with a third line: when the task was made. */
    fun formatTitle(
        task: Task,
        titleSpan: TextAppearanceSpan,
        numberSpan: TextAppearanceSpan,
        createdAtSpan: TextAppearanceSpan,
        dateFormat: SimpleDateFormat,
        birthDateFormat: SimpleDateFormat,
        noName: String
    ): CharSequence {
        val text = SpannableStringBuilder(format(task, titleSpan, numberSpan, dateFormat, birthDateFormat, noName).first)
        task.createdAt?.let {
            text.append("\n")
            text.append(dateFormat.format(it), createdAtSpan)
        }
        return text
    }

    /** A subject row: its admission (yyyy-MM-dd HH:mm), its name, and its date of birth with its id. */
    fun formatSubject(
        subject: Subject,
        admitDateSpan: TextAppearanceSpan,
        nameSpan: TextAppearanceSpan,
        dobVidSpan: TextAppearanceSpan,
        dobDateFormat: SimpleDateFormat,
        dobParseDateFormat: SimpleDateFormat,
        admitDateFormat: SimpleDateFormat
    ): CharSequence {
        val text = SpannableStringBuilder()
        subject.admitDate?.takeIf { it.isNotBlank() }?.let {
            text.append(reformat(it, admitParseDateFormat, admitDateFormat), admitDateSpan)
            text.append("\n")
        }
        text.append(subject.name, nameSpan)
        text.append("\n")
        text.append(idAndBirth(subject, dobDateFormat, dobParseDateFormat), dobVidSpan)
        return text
    }

    private fun subjectName(subject: Subject?, noName: String): String =
        subject?.name?.takeIf { it.isNotBlank() } ?: noName

    private fun idAndBirth(subject: Subject?, dateFormat: SimpleDateFormat, birthDateFormat: SimpleDateFormat): String =
        listOf(subject?.visitorId ?: "", reformat(subject?.birth ?: "", birthDateFormat, dateFormat))
            .filter { it.isNotBlank() }
            .joinToString(" · ")

    /** The date written in the from pattern, written again in the to pattern; as it is if it does not parse. */
    private fun reformat(date: String, from: SimpleDateFormat, to: SimpleDateFormat): String {
        if (date.isBlank()) return date
        val parsed: Date = try {
            from.parse(date)
        } catch (e: ParseException) {
            null
        } ?: return date
        return to.format(parsed)
    }

    private fun SpannableStringBuilder.append(text: String, span: TextAppearanceSpan) {
        val start = length
        append(text)
        setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
