/*
 * Fills a task row with spanned title text, a status label, optional notes and attachment icons, a
 * play/pause control and a priority button. setListeners wires the click handlers to the index
 * passed to it, and bind records the position that the priority click reads later, so both must
 * run for a row. The priority button and title share one touch listener. On release it moves the
 * root's ripple to the touch point, flashes the pressed state and calls performClick. Because it
 * consumes every event, clicks reach those views only through that performClick.
 * setPlaybackProgress feeds elapsed time to the player between binds.
 */
package com.garmevex.dictate.viewholder

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Handler
import android.text.style.TextAppearanceSpan
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import com.garmevex.dictate.ui.view.custom.HorizontalAlignedView
import com.garmevex.dictate.ui.view.custom.IconSpan
import com.garmevex.dictate.ui.view.custom.PlayPauseButton
import com.garmevex.dictate.rules.domain.model.event.Priority
import com.garmevex.dictate.ui.view.custom.PriorityButton
import com.garmevex.dictate.util.TaskTextFormatter

import java.text.SimpleDateFormat

@SuppressLint("ClickableViewAccessibility")
class TaskViewHolder(view: View, transparentBackground: Boolean) : RecyclerView.ViewHolder(view) {
    init {
        if (transparentBackground) {
            // A transparent row lets whatever is behind it show through.
            view.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * requireViewById throws if the layout lacks the id; draftContainer uses findViewById instead
     * and may be null, which the hotspot maths allows for.
     */
    private val root by lazy { itemView.requireViewById<LinearLayout>(R.id.taskAdapterRoot) }
    private val titleNumberView: TextView by lazy { itemView.requireViewById<TextView>(R.id.titleNumber) }
    private val notesView: HorizontalAlignedView by lazy { itemView.requireViewById<HorizontalAlignedView>(R.id.notesView) }
    private val statusTextView: TextView by lazy { itemView.requireViewById<TextView>(R.id.statusTextView) }
    private val priorityButton: PriorityButton by lazy { itemView.requireViewById<PriorityButton>(R.id.priorityButton) }
    private val playPauseButton: PlayPauseButton by lazy { itemView.requireViewById<PlayPauseButton>(R.id.playPause) }
    private val draftContainer by lazy { itemView.findViewById<View>(R.id.draftTaskContainer) }

    // Forwards the release to the row root so its ripple shows where the touch happened
    private  val touchListener = View.OnTouchListener { view, motionEvent ->
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val foreground = root.background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && foreground is RippleDrawable)
                // Touch x is relative to the touched view, so the view's left and the draft
                // container's left are added to reach the root's coordinates: view.left 40,
                // container left 16 and x 10 give 66.
                foreground.setHotspot(view.left + (draftContainer?.left ?: 0) + motionEvent.x, motionEvent.y)
            // Setting pressed on and straight off plays the root's press feedback without leaving
            // it pressed.
            root.isPressed = true
            root.isPressed = false
            view.performClick()
        }
        // Returning true for every action consumes all events, so the view's default press and
        // click handling never runs.
        true
    }
    /**
     * Written by bind and read when the priority button is clicked, so the click reports the last
     * bound position, not one captured in setListeners.
     */
    private var position: Int = 0

    @SuppressLint("ClickableViewAccessibility")
    fun setListeners(index: Int, taskClickListener: TaskClickListener?, approvalListener: ApprovalTaskClickListener?) {
        // Each call replaces the earlier listeners, so calling it again after a rebind points them
        // at the new index.
        playPauseButton.setOnClickListener(PlayPauseClickListener(taskClickListener, index))
        priorityButton.setOnTouchListener(touchListener)
        priorityButton.setOnClickListener {
            taskClickListener?.let { listener -> listener.onPriorityClick(index, position, itemView, priorityButton) }
        }
        titleNumberView.setOnTouchListener(touchListener)
        titleNumberView.setOnClickListener {
            // The title is disabled for 300 ms to drop repeated taps. The no-argument Handler uses
            // the current thread's looper, and any exception it throws goes to
            // LoggerDelegate.emitter if one is set.
            titleNumberView.isEnabled = false
            approvalListener?.onTaskClick(index, itemView)
            try {
                Handler().postDelayed({
                    titleNumberView.isEnabled = true
                }, 300)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }

        }
    }

    fun bind(
        hasNotes: Boolean,
        hasAttachments: Boolean,
        index: Int,
        position: Int,
        task: Task?,
        notesIconOffset: Float,
        titleSpan: TextAppearanceSpan,
        numberSpan: TextAppearanceSpan,
        createdAtSpan: TextAppearanceSpan,
        simpleDateFormat: SimpleDateFormat,
        birthDateFormat: SimpleDateFormat,
        empty: String,
        buffering: String,
        unavailableAudio: String,
        possibleTaskStatus: Map<String, String>,
        addProgressObserver: ((value: Double) -> Unit) -> Unit
    ) {
        // Stored before the validity check, so a skipped bind still updates the position that the
        // priority click reads.
        this.position = position
        // For an invalid task, and for a null one (the let below is skipped), the views keep
        // whatever the previous bind left.
        if (task != null && !task.isValid()) return
        task?.let { t ->
            itemView.tag = index
            titleNumberView.tag = index
            priorityButton.tag = index
            playPauseButton.tag = index
            priorityButton.alpha = 1f
            titleNumberView.setText(
                TaskTextFormatter.formatTitle(
                    t,
                    titleSpan,
                    numberSpan,
                    createdAtSpan,
                    simpleDateFormat,
                    birthDateFormat,
                    empty
                ),
                TextView.BufferType.SPANNABLE
            )
            // Maps the raw status to its display label and shows the raw value when no label
            // matches.
            statusTextView.text = possibleTaskStatus[t.status] ?: t.status
            // The flags enable the icons for the whole list; each icon then appears only if the
            // task has notes or attachments.
            if(hasNotes || hasAttachments) {
                mutableListOf<IconSpan>().let {notesList ->
                    if (hasNotes && t.hasNotes)
                        notesList.add(IconSpan(R.drawable.ic_baseline_notes_24px_white, sizeMultiplier = 1f))
                    if (hasAttachments && t.hasAttachments)
                        notesList.add(IconSpan(R.drawable.ic_baseline_attach_file_24px_white, sizeMultiplier = 0.9f))
                    
                    if (notesList.isNotEmpty()) {
                        // Lifts the title by the offset to make room for the icon row; with no
                        // icons, the lift is reset to 0.
                        titleNumberView.translationY = -notesIconOffset
                        notesView.visibility = View.VISIBLE
                        notesView.setIcons(*notesList.toTypedArray())
                    } else {
                        notesView.visibility = View.GONE
                        notesView.clearIcons()
                        titleNumberView.translationY = 0f
                    }
                }

            } 

            playPauseButton.alpha = 1f
            // BUFFERING shows the buffering text, and INIT or PLAYBACK_ERROR show the duration or
            // the unavailable text; any other status leaves the timer to updateStatus.
            when (t.playPauseStatus) {
                PlayPauseStatus.BUFFERING.value -> {
                    playPauseButton.setTimerText(buffering)
                }
                PlayPauseStatus.INIT.value,
                PlayPauseStatus.PLAYBACK_ERROR.value -> {
                    t.audioMeta?.let {
                        // A zero duration counts as missing audio, so the button is disabled and
                        // dimmed to 0.4, just as when there is no audio metadata.
                        if (it.duration == 0.0) {
                            playPauseButton.setTimerText(unavailableAudio)
                            playPauseButton.isEnabled = false
                            playPauseButton.alpha = 0.4f
                        } else {
                            playPauseButton.isEnabled = true
                            // toLong truncates any fractional part of the duration.
                            playPauseButton.setDurationMillis(it.duration.toLong())
                        }
                    } ?: run {
                        playPauseButton.setTimerText(unavailableAudio)
                        playPauseButton.isEnabled = false
                        playPauseButton.alpha = 0.4f
                    }
                }
            }
            // playPauseStatus is used as an index into the enum's values, so it must be a valid
            // ordinal. A task with no audio metadata passes a duration of -1.0.
            playPauseButton.updateStatus(
                PlayPauseStatus.values()[t.playPauseStatus],
                UploadStatus.UPLOADED,
                t.audioMeta?.duration ?: -1.0,
                addProgressObserver
            )

            // The priority is the server's, 1-based. One out of range disables the button and dims
            // it to 0.3 instead of throwing.
            Priority.values().getOrNull(t.priority - 1)?.let {
                // Re-enables the button and restores its alpha, which a recycled row may have left
                // disabled at 0.3.
                priorityButton.isEnabled = true
                priorityButton.alpha = 1f
                priorityButton.setPriority(it)
            } ?: run {
                priorityButton.isEnabled = false
                priorityButton.alpha = 0.3f
            }
        }
    }

    /**
     * Updates only the player's elapsed time, without rebinding the row.
     */
    fun setPlaybackProgress(elapsed: Long) {
        playPauseButton.setElapsedMillis(elapsed)
    }
}
