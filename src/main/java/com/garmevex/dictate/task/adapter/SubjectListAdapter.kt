/*
 * Lists the subjects of one SubjectListType read from a SubjectDataSource. They sit between a "No
 * Subject" row at position 0 and an end-of-results row at the last position. Subject rows fetch
 * from the data source at position minus 1 and pass the holder the spans, disabled colours, date
 * formats and current selection. Every position is its own view type, so position 0 inflates the
 * no-subject layout and every other position the subject layout. setSubject changes the selection
 * for later binds only, since it does not notify.
 */
package com.garmevex.dictate.task.adapter

import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.viewholder.SubjectViewHolder
import java.text.SimpleDateFormat
import java.util.Locale

class SubjectListAdapter(
    private val type: SubjectListType,
    private val subjectDataSource: SubjectDataSource,
    private val medicalMode: Boolean,
    private val noSubjectText: String,
    private var selectedSubject: Subject?,
    private val clickListener: View.OnClickListener,
    private val admitDateSpan: TextAppearanceSpan,
    private val nameSpan: TextAppearanceSpan,
    private val dobVidSpan: TextAppearanceSpan,
    private val admitDateSpanDisabled: TextAppearanceSpan,
    private val nameSpanDisabled: TextAppearanceSpan,
    private val dobVidSpanDisabled: TextAppearanceSpan,
    private val disabledBackgroundColor: Int,
    private val disabledTextColor: Int
    ) : RecyclerView.Adapter<SubjectViewHolder>() {

    /**
     * The three formats are made once per adapter and reused by every bind; SimpleDateFormat is
     * not thread safe, so binding must stay on one thread.
     */
    private val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
    private val dateTimeFormat = SimpleDateFormat("dd-MMM-yyyy | HH:mm a", Locale.getDefault())
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                if (viewType == 0) R.layout.adapter_no_subject else R.layout.adapter_subject,
                parent,
                false
            )
        return SubjectViewHolder(view)
    }

    override fun getItemCount(): Int {
        // With no subjects only the "No Subject" row is shown. Otherwise 3 subjects give 5 rows:
        // "No Subject" at 0, subjects at 1 to 3 and the filler at 4, while searching too.
        return if (subjectDataSource.getSubjectCount(type) == 0) 1 else {
            if (type == SubjectListType.SEARCH && subjectDataSource.isSearching()) subjectDataSource.getSubjectCount(type) + 2 // Show the "No Subject" item and the fake filler item
            else subjectDataSource.getSubjectCount(type) + 2 // Show the "No Subject" item and the fake filler item
        }
    }

    override fun onBindViewHolder(holder: SubjectViewHolder, position: Int) {
        if (position == 0) {
            holder.bindNoSubject(position, selectedSubject, noSubjectText, clickListener)
            return
        }

        // With no subjects itemCount is 1, and position 0 has already returned above, so only a
        // real filler row reaches here.
        if (position == itemCount - 1) {
            holder.bindEndOfResults(position)
            return
        }

        // With 3 subjects, position 2 reads subject index 1; a null result leaves the holder
        // showing whatever it was last bound to.
        val subject = subjectDataSource.getSubject(type, position - 1) ?: return
        holder.bindSubject(
            subject,
            medicalMode,
            selectedSubject,
            admitDateSpan,
            nameSpan,
            dobVidSpan,
            admitDateSpanDisabled,
            nameSpanDisabled,
            dobVidSpanDisabled,
            disabledBackgroundColor,
            disabledTextColor,
            dateFormat,
            isoDateFormat,
            dateTimeFormat,
            clickListener
        )
    }

    fun setSubject(subject: Subject?) {
        selectedSubject = subject
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 yields type 0. Since every position is a distinct type, the recycled
        // view pool never reuses a holder at a different position.
        return position
    }
}
