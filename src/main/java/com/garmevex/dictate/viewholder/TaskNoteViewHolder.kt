/*
 * Shows one task note in a list row: a header with the author and creation time, the note text,
 * and a status label that reflects the note's draft state. The click listener is attached once, at
 * construction, and the row views are looked up on first use. The caller supplies the Calendar and
 * SimpleDateFormat and can reuse them for many rows, because bind only sets the calendar's time
 * before formatting.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskNote
import com.garmevex.dictate.rules.domain.model.TaskNoteDraftStatus

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * A ViewHolder describes an item view and task note info
 */
class TaskNoteViewHolder(
    view: View,
    clickListener: View.OnClickListener
) : RecyclerView.ViewHolder(view) {

    init {
        itemView.setOnClickListener(clickListener)
    }

    /**
     * Holders are recycled, so each bind must reset every property that another branch changes:
     * alpha, animation and visibility.
     */
    private val headerView by lazy { itemView.findViewById<TextView>(R.id.headerTextView) }
    private val contentView by lazy { itemView.findViewById<TextView>(R.id.contentTextView) }
    private val tryAgainButton by lazy { itemView.findViewById<TextView>(R.id.tryAgainFakeButton) }

    /**
     * Puts the note's date into the shared calendar and returns that same instance, so the caller
     * reads the instant back through calendar.time.
     */
    private fun setCalendarTime(calendar: Calendar, taskNoteDate: Date): Calendar {
        calendar.time = taskNoteDate
        return calendar
    }

    fun bind(
        taskNote: TaskNote,
        calendar: Calendar,
        dateFormat: SimpleDateFormat,
        userString: String
    ) {
        // Only draft notes carry the tag: the row's position, which the resend reads.
        itemView.tag = taskNote.draft?.let {
            bindingAdapterPosition
        }
        // A recycled row may still be pulsing from an UPLOADING bind, so full alpha is restored
        // and the animation stopped before the label is hidden.
        if (taskNote.draft == null)  {
            tryAgainButton.alpha = 1f
            tryAgainButton.clearAnimation()
            tryAgainButton.visibility = View.GONE
        } else {
            when (taskNote.draft?.status) {
                // A static "try again" label; clearAnimation stops any pulse left over from an
                // earlier upload state.
                TaskNoteDraftStatus.ERROR.value -> {
                    tryAgainButton.setText(R.string.try_again)
                    tryAgainButton.visibility = View.VISIBLE
                    tryAgainButton.clearAnimation()
                }
                TaskNoteDraftStatus.UPLOADING.value -> {
                    tryAgainButton.setText(R.string.sending)
                    tryAgainButton.visibility = View.VISIBLE
                    // Fades between full and half opacity, one way every 500 ms, reversing forever
                    // until another branch calls clearAnimation.
                    val anim = AlphaAnimation(1.0f,0.5f)
                    anim.repeatCount = Animation.INFINITE
                    anim.repeatMode = Animation.REVERSE
                    anim.duration = 500
                    tryAgainButton.startAnimation(anim)
                }
                else -> {
                    // Any other status, and a null one, hides the label just as a note with no
                    // draft does.
                    tryAgainButton.alpha = 1f
                    tryAgainButton.clearAnimation()
                    tryAgainButton.visibility = View.GONE
                }
            }
        }
        // The header is rebuilt only when the note has a creation time.
        taskNote.createdAt?.let {
            setCalendarTime(calendar, it).time.let { time ->
                    headerView.text = StringBuilder()
                        .apply {
                            // With a name, the name is used; with an empty name, the fallback
                            // word, a space and the id, e.g. "User 7"; with no user, nothing.
                            taskNote.user?.let { user ->
                                if (user.name.isNotEmpty())
                                    append(user.name)
                                else
                                    append(userString).append(" ").append(user.id)
                            }
                        }.let { nameBuilder ->
                            if (nameBuilder.isNotEmpty()) {
                                // The separator is added only after a name part, so "User 7 - "
                                // precedes the date, but a note without a user shows the date
                                // alone.
                                nameBuilder.append(" - ")
                            }
                            nameBuilder.append(dateFormat.format(time))
                        }
            }
        }
        contentView.text = taskNote.content
    }
}
