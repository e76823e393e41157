/*
 * Turns a list of tasks into RecyclerView rows, inserting a date header before the first task of
 * each UTC day and a footer at the end, and hands those rows to the sticky-headers library. While
 * a task plays, a one-second Handler counter advances a shared elapsed time and refreshes that
 * task's row. The counter is started, kept or stopped by the play/pause status seen each time a
 * task row is bound. The playback fields are shared by all rows, so only one task's progress is
 * tracked at a time. Upload animations are stopped for rows leaving the window and restarted when
 * a row at the same position returns.
 */
package com.garmevex.dictate.task.adapter

import android.content.Context
import android.os.Handler
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ui.adapter.item.DateHeaderItem
import com.garmevex.dictate.ui.adapter.item.FooterItem
import com.garmevex.dictate.ui.adapter.item.ListItem
import com.garmevex.dictate.ui.adapter.item.TaskItem
import com.garmevex.dictate.viewholder.DateHeaderViewHolder
import com.garmevex.dictate.viewholder.UploadTaskViewHolder
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import com.garmevex.dictate.ui.view.custom.PlayPauseCallback
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * TaskAdapter is responsible for binding task items to RecyclerView,
 * handling playback counters, header grouping, and holding states between tasks.
 */
class TaskAdapter(
    private val context: Context,
    private val taskClickListener: TaskClickListener,
    private val approvalTaskClickListener: ApprovalTaskClickListener,
    private val callback: HistoryCallback,
    private val playPauseCallback: PlayPauseCallback?,
    private val titleSpan: TextAppearanceSpan,
    private val numberSpan: TextAppearanceSpan,
    private val emptyText: String,
    private val tryAgainText: String,
    private val processingText: String,
    private val bufferingText: String,
    private val pendingText: String,
    private val unavailableAudioText: String,
    private val todayText: String,
    private val approvalEnabled: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler {

    /**
     * Playback state for the single tracked task; -1 for the id or position means no task, and
     * counting is true while a counter tick is scheduled.
     */
    private var paused = false
    private var elapsedMillis: Long = 0
    private var durationMillis: Long = 0
    private var playingTaskId: Int = -1
    private var playingPosition: Int = -1
    private var counting = false

    /**
     * items are the rows in display order; itemDates holds the UTC midnights that already have a
     * header, and its size when a task is added becomes that task's dateIndex.
     */
    private val items = mutableListOf<ListItem>()
    private val itemDates = mutableListOf<Date>()
    /**
     * Adapter positions of rows whose upload animation was stopped on detach.
     */
    private val pendingPositions = mutableListOf<Int>()

    private val shortDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
    private val headerDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

    private val textPadding = context.resources.getDimension(R.dimen.task_vertical_text_padding)
    private val showNotes = FeatureFlags.isNotesEnabled
    private val showAttachments = FeatureFlags.isAttachmentsEnabled

    /**
     * Rebuilds every row from scratch and refreshes the whole list. A header is added only for a
     * date not seen before, so a list sorted by creation date gets one header per day. A task with
     * no createdAt gets no header and shares the current dateIndex. Example: tasks from today,
     * today and yesterday give header, task(1), task(1), header, task(2), footer.
     */
    private fun rebuildItems(newTasks: List<Task>) {
        itemDates.clear()
        items.clear()

        val todayCal = createTodayCalendar()
        val itemCal = createTodayCalendar()

        val now = org.threeten.bp.Instant.now().toEpochMilli()
        setToMidnight(itemCal, Date(now))

        for (task in newTasks) {
            // Invalid Realm objects are skipped and produce no row.
            if (!task.isValid()) continue

            val createdAt = task.createdAt
            if (createdAt != null) {
                setToMidnight(itemCal, createdAt)
                // Date equality is by millisecond value, here the UTC midnight of the task's day.
                if (!itemDates.contains(itemCal.time)) {
                    itemDates.add(itemCal.time)

                    val headerText = if (isSameDay(todayCal, itemCal)) {
                        todayText
                    } else {
                        headerDateFormat.format(itemCal.time)
                    }
                    items.add(DateHeaderItem(headerText))
                }
            }

            // dateIndex counts the headers inserted so far; onBindViewHolder subtracts it to get
            // the task's index without headers.
            items.add(TaskItem(itemDates.size, task))
        }
        // The footer is always last, even for an empty task list.
        items.add(FooterItem())
        notifyDataSetChanged()
    }

    private fun createTodayCalendar(): Calendar {
        val cal = Calendar.getInstance()
        cal.timeZone = TimeZone.getTimeZone("UTC")
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    /**
     * Mutates and returns the calendar passed in, so itemCal is reused for each task and its time
     * is read right after.
     */
    private fun setToMidnight(calendar: Calendar, date: Date): Calendar {
        calendar.time = date
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /**
     * Compares the calendars' own era, year and day-of-year fields; both are set to UTC here, so
     * this compares UTC dates.
     */
    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    private lateinit var counterHandler: Handler
    private lateinit var counterRunnable: Runnable

    /**
     * Each tick adds one second, redraws the playing row, and reschedules itself while counting is
     * true and the elapsed whole seconds are below the duration's whole seconds. Example: a
     * duration of 3500 ms gives 3 seconds, so ticks run at 1, 2 and 3 seconds and the third stops
     * the counter. A duration of 0 stops after one tick. A new Handler is created on each start,
     * bound to the calling thread's Looper.
     */
    private fun startCounter() {
        counting = true
        counterHandler = Handler()
        counterRunnable = Runnable {
            elapsedMillis += 1000
            notifyItemChanged(playingPosition)
            val elapsedSeconds = (elapsedMillis / 1000).toInt()
            val durationSeconds = (durationMillis / 1000).toInt()
            if (counting && elapsedSeconds < durationSeconds) {
                counterHandler.postDelayed(counterRunnable, 1000)
            } else {
                counting = false
            }
        }
        counterHandler.postDelayed(counterRunnable, 1000)
    }

    /**
     * Guarded by counting, so the lateinit handler and runnable are touched only after
     * startCounter has set them.
     */
    private fun stopCounter() {
        if (counting) {
            counting = false
            counterHandler.removeCallbacks(counterRunnable)
        }
    }

    override fun getAdapterData(): List<ListItem> = items
    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Out-of-range positions report type 0, which onCreateViewHolder treats as a task row.
        return items.getOrNull(position)?.type ?: 0
    }

    /**
     * Copies the Realm results into a plain list before rebuilding.
     */
    fun updateTasks(newTasks: io.realm.RealmResults<Task>) {
        rebuildItems(newTasks.toList())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items.getOrNull(position) ?: return

        when {
            // Type 1 is the header type inflated in onCreateViewHolder.
            item.type == 1 && item is DateHeaderItem -> {
                (holder as? DateHeaderViewHolder)?.setHeaderText(item.text)
            }

            item is TaskItem && holder is UploadTaskViewHolder -> {
                val task = item.task ?: return
                // Stops binding if the Realm object became invalid after the rows were built.
                if (!task.isValid) return

                // Example: a header at 0 and tasks at 1 and 2 (dateIndex 1), then a header at 3
                // and a task at 4 (dateIndex 2), give task indexes 0, 1 and 2.
                val adaptedPosition = position - item.dateIndex

                holder.bindClickListeners(adaptedPosition, taskClickListener, approvalTaskClickListener)
                holder.bind(
                    showNotes, showAttachments, adaptedPosition, position, task, textPadding,
                    titleSpan, numberSpan, shortDateFormat, isoDateFormat, emptyText,
                    tryAgainText, processingText, bufferingText, pendingText,
                    unavailableAudioText, callback.playbackProgressFetcher()
                )
                // Gets the raw adapter position, which is also the row the counter refreshes on
                // each tick.
                bindPlaybackStatus(position, task, holder)
            }
        }
    }

    private fun bindPlaybackStatus(position: Int, task: Task, holder: UploadTaskViewHolder) {
        val status = task.playPauseStatus
        // A tracked task that returns to its initial state or fails goes back to zero elapsed time
        // and stops counting.
        if (status == PlayPauseStatus.INIT.value || status == PlayPauseStatus.PLAYBACK_ERROR.value) {
            if (playingTaskId == task.id) {
                elapsedMillis = 0
                stopCounter()
            }
        } else if (status == PlayPauseStatus.PLAYING.value) {
            // A new playing task resets the timer. Rebinding the same task, at its row or at the
            // row it moved to, seeks back to the elapsed time instead.
            if (playingTaskId != task.id) {
                playingTaskId = task.id
                playingPosition = position
                elapsedMillis = 0
                paused = false
            } else {
                playingPosition = position
                holder.setPlaybackProgress(elapsedMillis)
            }

            // Starts at most once per counting run; a rebind while counting leaves the scheduled
            // ticks alone. After a pause, paused is still true for the same task, so progress is
            // not reset and counting resumes from elapsedMillis.
            if (!counting) {
                counting = true
                // Compared against elapsed time in whole seconds; a missing duration becomes 0.
                durationMillis = task.audioMeta?.duration?.toLong() ?: 0
                if (!paused) holder.setPlaybackProgress(0)
                startCounter()
            }
        } else if (status == PlayPauseStatus.PAUSED.value) {
            // Shows where playback stopped, then marks the tracked task paused and cancels the
            // next tick; a PAUSED status on any other task changes nothing.
            if (playingTaskId == task.id) {
                holder.setPlaybackProgress(elapsedMillis)
            }
            if (playingTaskId == task.id) {
                paused = true
                stopCounter()
            }
        }
    }

    /**
     * Types 1 and 2 are header and footer; every other type, including 0, inflates a task row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_task_header, parent, false)
                DateHeaderViewHolder(view)
            }
            // The footer reuses DateHeaderViewHolder, but onBindViewHolder never binds it.
            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_task_footer, parent, false)
                DateHeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_task, parent, false)
                UploadTaskViewHolder(view, approvalEnabled, playPauseCallback)
            }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is UploadTaskViewHolder) {
            // Restarts the upload animation for a row whose position was recorded on detach, and
            // drops that position so it is used only once.
            val pos = holder.adapterPosition
            if (!holder.isUploadAnimating && pendingPositions.contains(pos)) {
                pendingPositions.remove(pos)
                holder.setUploadAnimating(true)
            }
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // Remember positions whose animation was running so it can resume on re-attach
        if (holder is UploadTaskViewHolder) {
            // Records an adapter position, not a task, so the restart applies to whichever row
            // holds that position when a view attaches.
            val pos = holder.adapterPosition
            if (holder.isUploadAnimating && !pendingPositions.contains(pos)) {
                holder.setUploadAnimating(false)
                pendingPositions.add(pos)
            }
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * With playingTaskId already set, the next PLAYING bind of this task takes the same-task
     * branch and seeks to elapsed instead of zeroing it.
     */
    fun restorePlaybackState(taskId: Int, elapsed: Long) {
        playingTaskId = taskId
        elapsedMillis = elapsed
    }

    /**
     * Ids equal positions, so a row's id changes whenever rows shift.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
