/*
 * Fills one task row of a RecyclerView from a Task: the title and number text, note and attachment
 * icons, a priority button and a play/pause button, and it wires their click handling.
 * bindClickListeners attaches listeners tied to an item number. bind then picks the play/pause
 * label, alpha and upload animation from the task's upload status, passes the play and upload
 * statuses to the play/pause button, and finally sets the priority button from the task priority.
 * The position field is written by bind and read by the priority click handler at click time.
 * setUploadAnimating and setPlaybackProgress update the play/pause button without a full rebind.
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
import com.garmevex.dictate.util.TaskTextFormatter
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.model.event.TaskStatus
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import com.garmevex.dictate.ui.view.custom.HorizontalAlignedView
import com.garmevex.dictate.ui.view.custom.IconSpan
import com.garmevex.dictate.ui.view.custom.PlayPauseCallback
import com.garmevex.dictate.ui.view.custom.PlayPauseButton
import com.garmevex.dictate.rules.domain.model.event.Priority
import com.garmevex.dictate.ui.view.custom.PriorityButton
import java.text.SimpleDateFormat

@SuppressLint("ClickableViewAccessibility")
class UploadTaskViewHolder(
    view: View,
    transparentBackground: Boolean,
    callback: PlayPauseCallback?
) : RecyclerView.ViewHolder(view) {

    /**
     * Each view is looked up once, on first access; requireViewById throws if the id is absent
     * from the row layout.
     */
    private val rootLayout by lazy { itemView.requireViewById<LinearLayout>(R.id.taskAdapterRoot) }

    private val titleNumberView by lazy { itemView.requireViewById<TextView>(R.id.titleNumber) }

    private val notesView by lazy { itemView.requireViewById<HorizontalAlignedView>(R.id.notesView) }

    private val priorityButton by lazy { itemView.requireViewById<PriorityButton>(R.id.priorityButton) }

    private val playPauseButton by lazy { itemView.requireViewById<PlayPauseButton>(R.id.playPause) }

    /**
     * Unlike the other views this uses findViewById, so it can be null; the touch listener then
     * uses an offset of 0.
     */
    private val draftContainer by lazy { itemView.findViewById<View>(R.id.draftTaskContainer) }

    /**
     * Holds the position from the last bind call, read by the priority click handler when the
     * click happens, not when the listener was attached; it stays 0 until bind runs.
     */
    private var position = 0

    /**
     * Lets the adapter ask whether the upload animation is running without reaching into the
     * button.
     */
    val isUploadAnimating get() = playPauseButton.uploadAngleAnimatorRunning

    init {
        if (transparentBackground) {
            // Without it the layout's own background stays.
            view.setBackgroundColor(Color.TRANSPARENT)
        }
        // The callback is only set when one is given; otherwise the button keeps whatever callback
        // it already had.
        callback?.run { playPauseButton.callback = this }
    }

    // on release, shows the root layout's ripple at the touch point and performs the click
    private val touchListener = View.OnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_UP) {
            val background = rootLayout.background
            // The ripple belongs to rootLayout, but event.x is relative to the touched view, so x
            // is shifted by v.left plus draftContainer's left; e.g. v.left 40, container left 16
            // and event.x 10 give a hotspot x of 66, while y is used unshifted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background is RippleDrawable) {
                background.setHotspot(
                    v.left + (draftContainer?.left ?: 0) + event.x,
                    event.y
                )
            }
            // Setting pressed to true and then false plays the ripple's press-and-release once for
            // this tap.
            rootLayout.isPressed = true
            rootLayout.isPressed = false
            v.performClick()
        }
        // Returning true consumes every event, so the view's own press and click handling never
        // runs; a click happens only through performClick on ACTION_UP, and a cancelled gesture
        // produces none.
        true
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindClickListeners(
        itemNumber: Int,
        taskClickListener: TaskClickListener?,
        approvalTaskClickListener: ApprovalTaskClickListener?
    ) {
        // itemNumber is captured here, so a later bind with a different itemNumber does not change
        // what this listener reports unless bindClickListeners is called again.
        playPauseButton.setOnClickListener(
            PlayPauseClickListener(
                taskClickListener,
                itemNumber
            )
        )
        priorityButton.setOnTouchListener(touchListener)
        priorityButton.setOnClickListener {
            // Disabling the button and re-enabling it 300 ms later ignores repeated taps within
            // that window.
            priorityButton.isEnabled = false
            taskClickListener?.onPriorityClick(itemNumber, position, itemView, priorityButton)
            // delay action
            try {
                // Handler() binds to the calling thread's looper; if it throws, the exception goes
                // to LoggerDelegate.emitter when one is set, and no re-enable is scheduled.
                Handler().postDelayed({ priorityButton.isEnabled = true }, 300)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
        titleNumberView.setOnTouchListener(touchListener)
        // Same debounce pattern as the priority button, but the click goes to
        // approvalTaskClickListener with only the item number and row.
        titleNumberView.setOnClickListener {
            titleNumberView.isEnabled = false
            approvalTaskClickListener?.onTaskClick(itemNumber, itemView)
            // delay action
            try {
                Handler().postDelayed({ titleNumberView.isEnabled = true }, 300)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }

    fun bind(
        showNotes: Boolean,
        showAttachments: Boolean,
        itemNumber: Int,
        position: Int,
        task: Task?,
        notesTranslateY: Float,
        titleSpan: TextAppearanceSpan,
        numberSpan: TextAppearanceSpan,
        simpleDateFormat: SimpleDateFormat,
        birthDateFormat: SimpleDateFormat,
        empty: String,
        tryAgain: String,
        processing: String,
        buffering: String,
        pending: String,
        unavailableAudio: String,
        progressFetcher: ((((Double) -> Unit)) -> Unit)? = null
    ) {
        this.position = position
        // For a null or invalid task only position is stored; every view keeps what a previous
        // bind left in it.
        if (task != null && task.isValid) {
            // Each clickable view is tagged with the item number, the same value the click
            // listeners carry.
            itemView.tag = itemNumber
            titleNumberView.tag = itemNumber
            priorityButton.tag = itemNumber
            playPauseButton.tag = itemNumber
            // This alpha is provisional; the status branches and the final priority step below
            // overwrite it.
            priorityButton.alpha = 1.0f
            val text = TaskTextFormatter.format(
                task,
                titleSpan,
                numberSpan,
                simpleDateFormat,
                birthDateFormat,
                empty
            )
            // Only the first component of the formatter's result is shown.
            titleNumberView.setText(text.first, TextView.BufferType.SPANNABLE)
            // When both flags are false, the icons, the notes visibility and the title offset are
            // left as the previous bind set them.
            if (showNotes || showAttachments) {
                val icons = ArrayList<IconSpan>()
                if (showNotes && task.hasNotes) {
                    icons.add(IconSpan(R.drawable.ic_baseline_notes_24px_white, sizeMultiplier = 1f))
                }
                if (showAttachments && task.hasAttachments) {
                    icons.add(
                        IconSpan(
                            R.drawable.ic_baseline_attach_file_24px_white,
                            sizeMultiplier = 0.9f
                        )
                    )
                }
                if (icons.isNotEmpty()) {
                    // While icons show, the title moves up by notesTranslateY; when there are none
                    // it is reset to 0.
                    titleNumberView.translationY = -notesTranslateY
                    notesView.visibility = View.VISIBLE
                    notesView.setIcons(*icons.toTypedArray())
                } else {
                    notesView.visibility = View.GONE
                    notesView.clearIcons()
                    titleNumberView.translationY = 0f
                }
            }
            when {
                // Six statuses count as uploading: the priority button is disabled and dimmed,
                // although the priority step at the end re-enables it for any in-range priority.
                UploadStatus.UPLOADING.value == task.uploadStatus ||
                        UploadStatus.UPLOAD_PENDENT.value == task.uploadStatus ||
                        UploadStatus.UPLOAD_NEEDS_COMPLETE.value == task.uploadStatus ||
                        UploadStatus.UPLOADED_NEEDS_NOTIFY.value == task.uploadStatus ||
                        UploadStatus.NOT_READY.value == task.uploadStatus ||
                        UploadStatus.READY_TO_UPLOAD.value == task.uploadStatus -> {
                    // task is in uploading state
                    priorityButton.isEnabled = false
                    priorityButton.alpha = 0.3f
                    // The check keeps a rebind from restarting an animation that is already
                    // running.
                    if (!playPauseButton.uploadAngleAnimatorRunning) {
                        playPauseButton.startUploadAngleAnimation()
                    }
                    when {
                        task.uploadStatus == UploadStatus.UPLOAD_PENDENT.value -> playPauseButton.setTimerText(
                            pending
                        )
                        else -> with(task.uploadProgress) {
                            // Progress 1 to 99 shows as a percentage, e.g. 42 becomes "42%"; 0,
                            // 100 or anything outside that range shows the processing text.
                            playPauseButton.setTimerText(
                                if (this in 1..99) "$this%" else processing
                            )
                        }
                    }
                }
                // Seven error statuses stop the animation and show the retry text at full alpha.
                UploadStatus.UPLOAD_ERROR.value == task.uploadStatus ||
                        UploadStatus.UPLOAD_NEEDS_COMPLETE_ERROR.value == task.uploadStatus ||
                        UploadStatus.UPLOAD_CREATE_ERROR.value == task.uploadStatus ||
                        UploadStatus.UPLOAD_NOTIFY_ATTEMPT.value == task.uploadStatus ||
                        UploadStatus.UPLOAD_NOT_NOTIFIED.value == task.uploadStatus ||
                        UploadStatus.TRANSCODING_ERROR.value == task.uploadStatus ||
                        UploadStatus.MIX_ERROR.value == task.uploadStatus -> {
                    // task is NOT in uploading state - so re-enable views/buttons
                    priorityButton.isEnabled = true
                    priorityButton.alpha = 1.0f
                    // and display errors
                    if (playPauseButton.uploadAngleAnimatorRunning) {
                        playPauseButton.stopUploadAngleAnimation()
                    }
                    playPauseButton.setTimerText(tryAgain)
                    playPauseButton.alpha = 1.0f
                }
                // Draft rows leave the priority button's enabled state to the final priority step,
                // and only the play/pause label and alpha change here.
                UploadStatus.DRAFT.value == task.uploadStatus -> {
                    when {
                        // draft task
                        task.audioMeta != null -> when {
                            // has audio meta but duration is 0
                            task.audioMeta!!.duration == 0.0 -> {
                                playPauseButton.setTimerText(unavailableAudio)
                                playPauseButton.alpha = 0.4f
                            }
                            // has a valid audio meta
                            else -> {
                                // toLong drops any fractional part, e.g. a duration of 1500.7 is
                                // passed as 1500.
                                playPauseButton.setDurationMillis(task.audioMeta!!.duration.toLong())
                                playPauseButton.alpha = 1.0f
                            }
                        }
                        // draft task does not have audio meta
                        else -> {
                            playPauseButton.setTimerText(unavailableAudio)
                            playPauseButton.alpha = 0.4f
                        }
                    }
                }
                UploadStatus.UPLOADED.value == task.uploadStatus ||
                        UploadStatus.TRANSCODING.value == task.uploadStatus -> {
                    // The priority button is disabled only for the WFA and WFSA task statuses.
                    val enablePriorityButton =
                        task.status != TaskStatus.WFA.value && task.status != TaskStatus.WFSA.value
                    priorityButton.isEnabled = enablePriorityButton
                    priorityButton.alpha = if (enablePriorityButton) 1.0f else 0.3f
                    if (playPauseButton.uploadAngleAnimatorRunning) {
                        playPauseButton.stopUploadAngleAnimation()
                        playPauseButton.alpha = 1.0f
                    }
                    // for tasks that have finished uploading
                    when {
                        // buffering
                        task.playPauseStatus == PlayPauseStatus.BUFFERING.value -> {
                            playPauseButton.setTimerText(buffering)
                            playPauseButton.alpha = 1.0f
                        }
                        // initial state or playback error
                        task.playPauseStatus == PlayPauseStatus.INIT.value || task.playPauseStatus == PlayPauseStatus.PLAYBACK_ERROR.value -> {
                            when {
                                // has audio meta but duration is 0
                                task.audioMeta != null && task.audioMeta!!.duration == 0.0 -> {
                                    playPauseButton.setTimerText(unavailableAudio)
                                    playPauseButton.isEnabled = false
                                    playPauseButton.alpha = 0.4f
                                }
                                // has audio meta
                                task.audioMeta != null -> {
                                    playPauseButton.setDurationMillis(task.audioMeta!!.duration.toLong())
                                    playPauseButton.alpha = 1.0f
                                    playPauseButton.isEnabled = true
                                }
                                // does not have audio meta yet
                                else -> {
                                    playPauseButton.setTimerText(unavailableAudio)
                                    playPauseButton.isEnabled = false
                                    playPauseButton.alpha = 0.4f
                                }
                            }
                        }
                    }
                }
            }
            // Both statuses are used as indexes into the enum arrays, so their values must match
            // the enum ordinals, and a value outside the range throws; a missing audio duration is
            // passed as -1.0.
            playPauseButton.updateStatus(
                PlayPauseStatus.values()[task.playPauseStatus],
                UploadStatus.values()[task.uploadStatus],
                task.audioMeta?.duration ?: -1.0,
                progressFetcher
            )
            // This runs after the upload-status branches, so it overrides the enabled state and
            // alpha they set. An in-range priority (the server's, 1-based) always leaves the button
            // enabled at full alpha. An out-of-range priority (getOrNull returns null) disables and dims it.
            Priority.values().getOrNull(task.priority - 1)?.let {
                priorityButton.isEnabled = true
                priorityButton.alpha = 1.0f
                priorityButton.setPriority(it)
            } ?: run {
                priorityButton.isEnabled = false
                priorityButton.alpha = 0.3f
            }
        }
    }

    fun dimContent() {
        // Only the priority button is dimmed, and the next bind restores its alpha.
        priorityButton.alpha = 0.25f
    }

    fun setUploadAnimating(animate: Boolean) {
        // Stopping is called even if no animation runs, while starting is skipped when one already
        // runs.
        if (!animate) playPauseButton.stopUploadAngleAnimation()
        else if (!playPauseButton.uploadAngleAnimatorRunning) playPauseButton.startUploadAngleAnimation()
    }

    fun setPlaybackProgress(elapsed: Long) {
        // The elapsed time is passed to the button unchanged.
        playPauseButton.setElapsedMillis(elapsed)
    }
}
