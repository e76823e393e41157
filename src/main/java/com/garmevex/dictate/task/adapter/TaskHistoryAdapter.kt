/*
 * Turns a list of tasks into a flat list of day headers, task rows and one trailing footer or
 * loader, and runs a per-second playback counter for the single task tracked as playing.
 * updateTasks rebuilds items and dates from scratch and refreshes the whole list. The
 * sticky-header library reads that same list through getAdapterData. Binding a task row runs
 * updatePlayState, which starts or stops a Handler tick. Each tick adds a second and asks for that
 * row to be rebound, which pushes the new position into its holder.
 */
package com.garmevex.dictate.task.adapter

import android.content.Context
import android.os.Handler
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.ui.adapter.item.DateHeaderItem
import com.garmevex.dictate.ui.adapter.item.ListItem
import com.garmevex.dictate.ui.adapter.item.LoaderItem
import com.garmevex.dictate.ui.adapter.item.TaskFooter
import com.garmevex.dictate.ui.adapter.item.TaskItem
import com.garmevex.dictate.viewholder.FooterViewHolder
import com.garmevex.dictate.viewholder.DateHeaderViewHolder
import com.garmevex.dictate.viewholder.TaskViewHolder
import com.garmevex.dictate.viewholder.UploadTaskViewHolder
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskHistoryListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Date
import java.util.Locale

/**
 * Also implements the sticky-headers interface; getAdapterData() hands it the same items list this adapter
 * shows.
 */
class TaskHistoryAdapter constructor(
    private val context: Context,
    private val taskClickListener : TaskClickListener,
    private val approvalTaskClickListener : ApprovalTaskClickListener,
    private val taskHistoryListener: TaskHistoryListener,
    private val callback: HistoryCallback,
    private val titleSpan: TextAppearanceSpan,
    private val numberSpan: TextAppearanceSpan,
    private val createdAtSpan: TextAppearanceSpan,
    private val emptyText : String,
    private val bufferingText : String,
    private val unavailableAudioText: String,
    private val todayText : String,
    private val playbackEnabled: Boolean)
    :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler {
  /**
   * Status keys in the order statusLabels reads them; only the first, at index 0, is labelled from
   * a fixed string resource.
   */
  private val taskStatusNames = arrayOf(
      "new", "draft", "author_p", "pending", "wip",
      "edit", "edit_p", "review", "review_p", "processing",
      "processing_p", "wfa", "wfsa", "store", "store_p",
      "completed", "deleted", "rejected")

  /**
   * Built once when the adapter is created. Every key after the first needs a string resource with
   * exactly that name: getIdentifier returns 0 when none exists, and getString then throws, so a
   * new key needs its resource.
   */
  private val statusLabels: Map<String, String> = buildMap {
    for ((index, status) in taskStatusNames.withIndex()) {
      put(status, if (index == 0) context.getString(R.string.new_status)
      else context.getString(context.resources.getIdentifier(status, "string", context.packageName)))
    }
  }

  /**
   * Set when the tracked task pauses, so that resuming keeps the bar at playbackPosition instead
   * of resetting it to 0.
   */
  private var wasPaused = false
  /**
   * True while a tick is pending on counterHandler; stopCounter removes callbacks only when it is
   * set.
   */
  private var counting = false
  /**
   * Assigned on the first startCounter call; stopCounter checks counting first, so it does not
   * touch them before then.
   */
  private lateinit var counterHandler: Handler
  private lateinit var counterRunnable: Runnable

  /**
   * Both are treated as milliseconds, since the counter divides each by 1000; playbackPosition
   * grows by 1000 per tick.
   */
  private var audioDuration = 0L
  private var playbackPosition = 0L

  /**
   * The rows in display order; every position the RecyclerView asks about is an index into this
   * list.
   */
  private val items: MutableList<ListItem> = mutableListOf()

  /**
   * Midnight of each day that already has a header, used only to keep the same day from getting a
   * second header.
   */
  private val dates: MutableList<Date> = mutableListOf()

  /**
   * Each read builds a new Calendar, so today and calendar in updateTasks are separate objects.
   * Days are the device's local days.
   */
  private val todayMidnight: Calendar
    get() {
      val midnight = Calendar.getInstance()
      midnight[HOUR_OF_DAY] = 0
      midnight[MINUTE] = 0
      midnight[SECOND] = 0
      midnight[MILLISECOND] = 0
      return midnight
    }

  /**
   * Mutates and returns the given Calendar rather than a copy.
   */
  private fun toMidnight(calendar : Calendar, date: Date): Calendar {
    calendar.time = date
    calendar[HOUR_OF_DAY] = 0
    calendar[MINUTE] = 0
    calendar[SECOND] = 0
    calendar[MILLISECOND] = 0
    return calendar
  }

  /**
   * Read once, in pixels, and passed to every task row.
   */
  private val verticalTextPadding = context.resources.getDimension(R.dimen.task_vertical_text_padding)

  /**
   * Positions whose upload animation was running when their row left the window.
   */
  private val animatedPositions = mutableListOf<Int>()

  /**
   * A value of -1 means no task is tracked as playing. playingPosition is the row that the counter
   * rebinds on each tick.
   */
  private var playingTaskId = -1
  private var playingPosition = -1

  /**
   * shortDateFormat and isoDateFormat go only to task rows; headerDateFormat labels day headers
   * other than today.
   */
  private val shortDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
  private val headerDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
  private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

  /**
   * Both flags are fixed at false, so rows are always bound with notes and attachments turned off.
   */
  private val showNotes: Boolean by lazy { false }

  private val showAttachments: Boolean by lazy { false }

  /**
   * Compares era, year and day of year, so any two times on the same local date match whatever
   * their hour.
   */
  private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
    return cal1[Calendar.ERA] == cal2[Calendar.ERA] &&
        cal1[YEAR] == cal2[YEAR] &&
        cal1[DAY_OF_YEAR] == cal2[DAY_OF_YEAR]
  }

  /**
   * clearTasks picks the trailing item: true adds the end-of-results footer and false adds a
   * loader. An empty newTasks leaves the list empty, with neither item. Example: tasks A and B
   * from today and C from an earlier day give [todayText header, A(1), B(1), date header, C(2),
   * footer].
   */
  fun updateTasks(newTasks: List<Task>, clearTasks: Boolean) {
    dates.clear()
    items.clear()
    // today keeps today's midnight for the header comparison, while calendar is reused and
    // overwritten by each task's createdAt.
    val today = todayMidnight
    val calendar = todayMidnight
    val now = org.threeten.bp.Instant.now().toEpochMilli()
    toMidnight(calendar, Date(now))
    if (newTasks.isNotEmpty()) {
      newTasks.forEach {
        // Tasks that fail isValid get neither a row nor a header.
        if (it.isValid) {
          val createdAt = it.createdAt
          if (createdAt != null) {
            toMidnight(calendar, createdAt)
            val taskDateTime = calendar.time
            // A header is added only the first time a day is seen, so tasks are expected
            // grouped by day. A task with no createdAt gets no header.
            if (!dates.contains(taskDateTime)) {
              dates.add(taskDateTime)
              val todayOrDateText = if (isSameDay(today, calendar)) todayText else headerDateFormat.format(taskDateTime)
              items.add(DateHeaderItem(todayOrDateText))
            }
          }
          // the index is the number of date headers placed before this task
          items.add(TaskItem(dates.size, it))
        }
      }
      if (clearTasks) items.add(TaskFooter(R.string.end_of_results))
      else items.add(LoaderItem())
    }
    notifyDataSetChanged()
  }

  /**
   * Empties the rows and the known days; unlike updateTasks, it makes no notify call.
   */
  fun clearTasks() {
    dates.clear()
    items.clear()
  }

  private fun isShowingAttachments () : Boolean {
    return showAttachments
  }

  private fun isShowingNotes(): Boolean {
    return showNotes
  }

  /**
   * Ticks every 1000 ms on a Handler bound to the calling thread's looper. Example: audioDuration
   * 3500 gives durSec 3, so the ticks reach 1000, 2000 and 3000; at 3000 the check 3 < 3 fails and
   * counting ends.
   */
  private fun startCounter () {
    counting = true
    counterHandler = Handler()
    counterRunnable = Runnable {
      playbackPosition += 1000
      notifyItemChanged(playingPosition)
      val posSec = (playbackPosition / 1000).toInt()
      val durSec = (audioDuration / 1000).toInt()
      if (counting && posSec < durSec) {
        counterHandler.postDelayed(counterRunnable, 1000)
      } else {
        counting = false
      }
    }
    counterHandler.postDelayed(counterRunnable, 1000)
  }

  /**
   * playbackPosition is kept, so a later PLAYING state for the same task resumes from it.
   */
  private fun stopCounter() {
    if (counting) {
      counting = false
      counterHandler.removeCallbacks(counterRunnable)
    }
  }

  /**
   * Runs on every bind of a task row, including the rebinds the counter triggers. So when the
   * status is unchanged and the counter is already running, it only refreshes the bar.
   */
  private fun updatePlayState(position: Int, task : Task, holder: TaskViewHolder) {
    val playPauseStatus = task.playPauseStatus
    when {
      // Only the tracked task is reset here; other rows with these statuses leave the counter
      // alone.
      playPauseStatus == PlayPauseStatus.INIT.value || playPauseStatus == PlayPauseStatus.PLAYBACK_ERROR.value -> {
        if (playingTaskId == task.id) {
          playbackPosition = 0
          stopCounter()
        }
      }

      playPauseStatus == PlayPauseStatus.PLAYING.value -> {
        // Only one task is tracked as playing. Playing a different task restarts the count from 0.
        if (playingTaskId != task.id) {
          playingTaskId = task.id
          playingPosition = position
          playbackPosition = 0
          wasPaused = false
        } else {
          // Same task, possibly at a new position after a list update, so the ticks follow its
          // row.
          playingPosition = position
          holder.setPlaybackProgress(playbackPosition)
        }
        if (!counting) {
          counting = true
          // A missing duration gives 0, so the first tick finds 1 < 0 false and the counter stops
          // after one step.
          audioDuration = task.audioMeta?.duration?.toLong() ?: 0
          // Resuming after a pause keeps the bar where it was, while a fresh start clears it.
          if (!wasPaused) holder.setPlaybackProgress(0)
          startCounter()
        }
      }

      // The bar is frozen at playbackPosition, and wasPaused lets the next PLAYING state resume
      // from there.
      playPauseStatus == PlayPauseStatus.PAUSED.value -> {
        if (playingTaskId == task.id) holder.setPlaybackProgress(playbackPosition)
        if (playingTaskId == task.id) {
          wasPaused = true
          stopCounter()
        }
      }
    }
  }

  /**
   * Returns the live list, not a copy, so the sticky headers see each rebuild.
   */
  override fun getAdapterData(): List<ListItem> {
    return items
  }

  /**
   * Ids equal positions, so they shift when rows are inserted before them.
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun getItemViewType(position: Int): Int {
    val item = items.getOrNull(position)
    // Out-of-range positions map to 0, which onCreateViewHolder treats as a task row.
    return item?.type ?: 0
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = items.getOrNull(position)
    if (item != null) {
      // run is inline, so this return leaves onBindViewHolder once a header is bound.
      if (item.type == 1 && item is DateHeaderItem) run {
        if (holder is DateHeaderViewHolder) {
          holder.setHeaderText(item.text)
        }
        return
      }

      if (item.type == 2) {
        if (holder is FooterViewHolder) {
          // The item is cast to TaskFooter on the strength of its type being 2.
          holder.bind((item as TaskFooter).textRes)
        }
      }

      if (item is TaskItem) {
        if (holder is TaskViewHolder) {
          val task = item.task
          task?.let {
            if (!it.isValid){
              return
            }
            // Subtracting the headers above gives the task's 0-based ordinal among tasks. Example:
            // in [header, A, B, header, C], C is at position 4 with dateIndex 2, so its index is
            // 2.
            val index = position - item.dateIndex
            // Fires when the 10th, 20th and later tasks are bound, passing 10, 20 and so on; it
            // fires again whenever such a row is rebound.
            if ((index + 1) % 10 == 0) taskHistoryListener.onPageReached(index + 1)
            holder.setListeners(index, taskClickListener, approvalTaskClickListener)
            holder.bind(isShowingNotes(), isShowingAttachments(), index, position, it, verticalTextPadding, titleSpan, numberSpan,
                createdAtSpan, shortDateFormat, isoDateFormat, emptyText, bufferingText, unavailableAudioText, statusLabels, callback.playbackProgressFetcher())
            // Runs after bind, so the play-state progress is applied over whatever bind set.
            updatePlayState(position, it, holder)
          }
        }
      }
    }
  }

  /**
   * Type 1 inflates the day header, 2 the footer, 3 the loader layout held in a
   * DateHeaderViewHolder, and anything else a task row built with playbackEnabled.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      1 -> {
        DateHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_task_header, parent, false))
      }
      2 -> {
        FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_task_history_footer, parent, false))
      }
      3 -> {
        DateHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_task_history_footer_loader, parent, false))
      }
      else -> {
        TaskViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_task_history, parent, false), playbackEnabled)
      }
    }
  }

  override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
    if (holder is UploadTaskViewHolder) {
      val position = holder.adapterPosition
      // A row that comes back at a position recorded on detach restarts its upload animation, and
      // the record is dropped.
      if (!holder.isUploadAnimating && animatedPositions.contains(position)) {
        animatedPositions.remove(position)
        holder.setUploadAnimating(true)
      }
    }
    super.onViewAttachedToWindow(holder)
  }

  override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
    if (holder is UploadTaskViewHolder) {
      val position = holder.adapterPosition
      // Stops a running upload animation as the row leaves and records its position so that attach
      // can start it again.
      if (holder.isUploadAnimating && !animatedPositions.contains(position)) {
        holder.setUploadAnimating(false)
        animatedPositions.add(position)
      }
    }
    super.onViewDetachedFromWindow(holder)
  }

  /**
   * Replaces the stored task of every type-0 TaskItem whose id matches with the given instance.
   * Returns the index of the last such row, or 0 when none matches.
   */
  fun findTaskPosition(task: Task): Int {
    var position: Int = 0
    items.forEachIndexed { index, item ->
      if (item.type == 0) run {
        if (item is TaskItem) {
          val t = item.task
          if (t != null
              && t.id == task.id) {
            item.task = task
            position = index
          }
        }
      }
    }
    return position
  }
}
