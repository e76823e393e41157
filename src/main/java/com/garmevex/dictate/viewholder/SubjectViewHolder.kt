/*
 * Binds one row of a subject list in one of three forms: a "no subject" row, a subject row or an
 * end-of-results footer. One holder can be recycled across these forms, so bindSubject and
 * bindEndOfResults each set alignment, right-view visibility, status visibility and background.
 * Subject rows format their left text with TaskTextFormatter and use the disabled spans when the
 * subject is in use in medical mode. A check icon marks the row whose alternativeId matches the
 * current subject.
 */
package com.garmevex.dictate.viewholder

import android.graphics.Color
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.util.TaskTextFormatter
import java.text.SimpleDateFormat

class SubjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val leftView by lazy { itemView.findViewById<TextView>(R.id.leftTextView) }
    private val rightView by lazy { itemView.findViewById<TextView>(R.id.rightTextView) }
    private val selectedIconView: ImageView by lazy { itemView.findViewById<ImageView>(R.id.subjectSelectedView) }
    private val statusView by lazy { itemView.findViewById<TextView>(R.id.subjectStatus) }

    fun bindNoSubject(
        position: Int,
        currentSubject: Subject?,
        noSubjectString: String,
        clickListener: View.OnClickListener
    ) {
        // This row's tag is the position, while subject rows are tagged with a hash code.
        itemView.tag = position
        leftView.text = noSubjectString

        // The no-subject row shows the check icon exactly when no current subject is set.
        if (currentSubject == null) {
            selectedIconView.visibility = View.VISIBLE
        } else {
            selectedIconView.visibility = View.INVISIBLE
        }

        itemView.setOnClickListener(clickListener)
    }

    fun bindSubject(
        subject: Subject,
        medicalMode: Boolean,
        currentSubject: Subject?,
        admitDateSpan: TextAppearanceSpan,
        nameSpan: TextAppearanceSpan,
        dobVidSpan: TextAppearanceSpan,
        admitDateSpanDisabled: TextAppearanceSpan,
        nameSpanDisabled: TextAppearanceSpan,
        dobVidSpanDisabled: TextAppearanceSpan,
        disabledBackgroundColor: Int,
        disabledTextColor: Int,
        dobDateFormat: SimpleDateFormat,
        dobParseDateFormat: SimpleDateFormat,
        admitDateFormat: SimpleDateFormat,
        clickListener: View.OnClickListener
    ) {
        // The tag is subject.hashCode() rather than the position, so a handler that reads the tag
        // gets a value tied to the subject and not to the row index.
        itemView.tag = subject.hashCode()
        // A subject already in use is shown disabled
        val disabled = subject.alreadyInUse && medicalMode
        // Alignment is reset to start because bindEndOfResults may have centred the text on this
        // recycled view.
        leftView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        leftView.text = TaskTextFormatter.formatSubject(
            subject,
            if (disabled) admitDateSpanDisabled else admitDateSpan,
            if (disabled) nameSpanDisabled else nameSpan,
            if (disabled) dobVidSpanDisabled else dobVidSpan,
            dobDateFormat,
            dobParseDateFormat,
            admitDateFormat
        )


        rightView.visibility = View.VISIBLE
        rightView.text = subject.visitorId
        // Disabled rows use disabledTextColor. Otherwise the visitor id takes the name span's colour.
        rightView.setTextColor(
            if (disabled) disabledTextColor else nameSpan.textColor.defaultColor
        )

        // Disabled rows never show the check icon, even when they match the current subject. Other
        // rows show it when their alternativeId equals the current subject's.
        if (disabled || currentSubject == null) {
            selectedIconView.visibility = View.INVISIBLE
        } else {
            selectedIconView.visibility =
                if (currentSubject.alternativeId == subject.alternativeId) View.VISIBLE else View.INVISIBLE
        }

        // A null status shows an empty string. A null or empty status makes the view INVISIBLE,
        // which keeps its space in the layout.
        statusView.text = subject.patientStatus ?: ""
        statusView.visibility =
            if (subject.patientStatus?.isNotEmpty() == true) View.VISIBLE else View.INVISIBLE

        itemView.setOnClickListener(clickListener)
        // The background is set on every bind, to transparent when the row is enabled, so a
        // recycled row does not keep the disabled colour.
        itemView.setBackgroundColor(if (disabled) disabledBackgroundColor else Color.TRANSPARENT)
    }

    fun bindEndOfResults(position: Int) {
        itemView.tag = position
        // An empty listener replaces any listener a previous subject row set, so tapping the
        // footer does nothing.
        itemView.setOnClickListener { }
        leftView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        leftView.text = itemView.resources.getString(R.string.end_of_results)
        rightView.visibility = View.INVISIBLE
        selectedIconView.visibility = View.INVISIBLE
        statusView.visibility = View.INVISIBLE
        itemView.setBackgroundColor(Color.TRANSPARENT)
    }
}
