/*
 * Builds a flat RecyclerView row list from Realm tasks, grouping tasks under date headers and
 * ending with a footer. setTasks rebuilds the shared items list. It adds a header the first time a
 * task's creation day, truncated to midnight UTC, appears, and it tags each task row with the
 * number of headers so far. The sticky-header library reads the same list through getAdapterData,
 * and the view-type, create and bind overrides read it by position. Binding subtracts that header
 * count from the position to number a task, so setTasks must run before rows are bound.
 */
package com.garmevex.dictate.task.adapter

import android.content.Context
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.ui.adapter.item.DateHeaderItem
import com.garmevex.dictate.ui.adapter.item.FooterItem
import com.garmevex.dictate.ui.adapter.item.ListItem
import com.garmevex.dictate.ui.adapter.item.TaskItem
import com.garmevex.dictate.viewholder.DateHeaderViewHolder
import com.garmevex.dictate.viewholder.UploadTaskViewHolder
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import io.realm.RealmResults
import org.threeten.bp.Instant
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DraftTaskAdapter(context: Context,
        private val taskClickListener: TaskClickListener,
        private val approvalTaskClickListener: ApprovalTaskClickListener,
        private val titleSpan: TextAppearanceSpan,
        private val numberSpan: TextAppearanceSpan,
        private val empty: String,
        private val tryAgain: String,
        private val processing: String,
        private val buffering: String,
        private val pending: String,
        private val unavailableAudio: String,
        private val today: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {

    /**
     * Holds headers, task rows and the final footer in display order; getAdapterData hands out
     * this same list, so setTasks changes what the header handler sees.
     */
    private val items = mutableListOf<ListItem>()
    /**
     * Distinct UTC-midnight days that already have a header in the current setTasks pass.
     */
    private val dates: MutableList<Date> = mutableListOf()
    /**
     * Both formatters are created once and passed to every task row on bind.
     */
    private val dayFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

    /**
     * Read once at construction and handed unchanged to each task row.
     */
    private val textPadding = context.resources.getDimension(R.dimen.task_vertical_text_padding)

    /**
     * The flags are read once, so a later flag change only affects adapters built afterwards.
     */
    private val showNotes = FeatureFlags.isNotesEnabled
    private val showAttachments = FeatureFlags.isAttachmentsEnabled

    /**
     * Used as the fixed reference for deciding which header reads as today.
     */
    private fun todayStartCalendar(): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    /**
     * This mutates and returns the calendar it is given, so a caller that reuses one calendar sees
     * its value replaced on each call.
     */
    private fun truncateToDayUtc(calendar: Calendar, date: Date): Calendar {
        calendar.time = date
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    private fun isSameDay(calendar1: Calendar, calendar2: Calendar): Boolean {
        // Era, year and day-of-year together identify one calendar day, ignoring the time fields.
        return calendar1[Calendar.ERA] == calendar2[Calendar.ERA] && calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
                && calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR]
    }

    override fun getAdapterData(): MutableList<ListItem> {
        return items
    }

    /**
     * Invalid Realm tasks are skipped. A task with no creation date gets no header and falls under
     * the previous one. Since contains checks every earlier day, a day that reappears later gets
     * no second header.
     */
    fun setTasks(newTasks: RealmResults<Task>) {
        dates.clear()
        items.clear()
        val todaysCal = todayStartCalendar()
        val taskDateCal = todayStartCalendar()
        val now = Instant.now().toEpochMilli()
        truncateToDayUtc(taskDateCal, Date(now))
        val headerDateFormat = SimpleDateFormat.getDateInstance()
        for (task in newTasks) {
            if (task.isValid) {
                val createdAt = task.createdAt
                if (createdAt != null) {
                    // taskDateCal now holds this task's day, which isSameDay compares with today
                    // below.
                    val date = truncateToDayUtc(taskDateCal, createdAt).time
                    if (!dates.contains(date)) {
                        dates.add(date)
                        items.add(DateHeaderItem(if (isSameDay(todaysCal, taskDateCal)) today else headerDateFormat.format(date)))
                    }
                }
                // dateIndex is the header count so far: with headers at 0 and 3, tasks at 1 and 2
                // get 1, and a task at 4 gets 2.
                items.add(TaskItem(dates.size, task))
            }
        }
        // The footer is added even when no task qualifies, leaving a one-row list.
        items.add(FooterItem())
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items.getOrNull(position)
        // A position outside the list reports type 0, which onCreateViewHolder builds as a task
        // row.
        return item?.type ?: 0
    }

    override fun getItemId(position: Int): Long {
        // Return the item's position in the list as its id
        return position.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listItem = items.getOrNull(position) ?: return
        // View type 1 is a date header
        if (listItem.type == 1 && listItem is DateHeaderItem) {
            (holder as? DateHeaderViewHolder)?.setHeaderText(listItem.text)
        } else if (listItem is TaskItem) {
            (holder as? UploadTaskViewHolder)?.apply {
                val task = listItem.task
                // Because apply is inline, this return leaves onBindViewHolder, so a row whose
                // task is invalid is not bound.
                if (task == null || !task.isValid) return
                // In the setTasks example, positions 1, 2 and 4 give item numbers 0, 1 and 2, so
                // tasks are numbered across the whole list without counting headers.
                val itemNumber = position - listItem.dateIndex
                bindClickListeners(itemNumber, taskClickListener, approvalTaskClickListener)
                bind(showNotes, showAttachments, itemNumber, position, task,
                        textPadding, titleSpan, numberSpan, dayFormat, isoFormat, empty, tryAgain, processing,
                        buffering, pending, unavailableAudio)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 1: date header, 2: footer, anything else: task row
        return when (viewType) {
            1 -> {
                DateHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_task_header, parent, false))
            }
            2 -> {
                // The footer reuses the header holder class with its own layout.
                DateHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_task_footer, parent, false))
            }
            else -> {
                UploadTaskViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_task_draft, parent, false), true, null)
            }
        }
    }
}
