/*
 * Runs the task history screen, opened from the home screen, against the StubServer's historyTasks
 * records. Each test compares the ids the presenter holds with the ids the server's records
 * predict. serverIds rebuilds the expected newest-first order from the raw records, so a test only
 * supplies a filter, and firstPageShown waits for the first ten of them. Paging, search, a date
 * range and opening a task are each driven through the screen's own views and checked against the
 * navigation controller.
 */
package com.garmevex.dictate.ui.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ui.fragment.CalendarFragment
import com.garmevex.dictate.ui.fragment.TaskHistoryFragment
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer.Companion.objects
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The task history, from the home screen's button, against the stub server's history. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest : TaskJobTest() {
    private fun history() = screen(TaskHistoryFragment::class.java)

    /**
     * Reads the presenter's task list, not the visible rows, so tasks that are loaded but scrolled
     * off screen still count.
     */
    private fun shownIds() = history().taskHistoryPresenter.tasks.map { it.id }

    /** The ids of Ann's history on the server that pass the filter, newest first. */
    private fun serverIds(filter: (JSONObject) -> Boolean = { true }) = server.list("historyTasks").objects()
        .filter { it.getInt("userId") == 1 && filter(it) }.sortedByDescending { it.getString("createdAt") }.map { it.getInt("id") }

    /**
     * The first page is taken to be the ten newest ids, and the wait lasts until the presenter
     * holds exactly those, in order.
     */
    private fun firstPageShown() = runUntil { shownIds() == serverIds().take(10) }

    @Test
    fun theHistoryLoadsAPageAtATimeToItsEnd() {
        openHistory()
        firstPageShown()
        val list = history().find<RecyclerView>(R.id.taskHistoryRecyclerView)
        // Each pass scrolls to the last row so the next page can load. It stops once a footer
        // showing the end-of-results text is among the visible children.
        runUntil {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            list.children.any { it.findViewById<TextView>(R.id.footerTextView)?.text == activity.getString(R.string.end_of_results) }
        }
        // At the end, every history task of user 1 on the server must be loaded, in the same
        // newest-first order.
        assertEquals(serverIds(), shownIds())
    }

    @Test
    fun aSearchShowsTheTasksThatMatchAndCancellingShowsAllAgain() {
        openHistory()
        firstPageShown()
        history().find<View>(R.id.searchButton).performClick()
        history().find<EditText>(R.id.searchEditText).setText("Aisha")
        // Typing part of a name must narrow the list to exactly the tasks whose subject has that
        // full name, in server order.
        runUntil { shownIds() == serverIds { it.getJSONObject("subject").getString("name") == "Aisha Khan" } }
        assert(historyRow(shownIds().first()).findViewById<TextView>(R.id.titleNumber).text.contains("Aisha Khan"))

        history().find<View>(R.id.cancelSearchButton).performClick()
        // Cancelling the search must bring back the unfiltered first page.
        firstPageShown()
    }

    @Test
    fun aDateRangeShowsTheTasksOfItsDays() {
        openHistory()
        firstPageShown()
        history().find<View>(R.id.calendarButton).performClick()
        val calendar = screen(CalendarFragment::class.java)
        // The calendar fragment may not have its view yet, so the test waits for the calendar
        // before selecting a range.
        runUntil { calendar.view?.findViewById<View>(R.id.calendarView) != null }
        // The calendar is given month 11, while the LocalDate range below uses month 12 for the
        // same two days.
        calendar.find<MaterialCalendarView>(R.id.calendarView).selectRange(CalendarDay.from(2026, 11, 12), CalendarDay.from(2026, 11, 13))
        calendar.find<View>(R.id.calendarCompleteButton).performClick()

        val days = LocalDate.of(2026, 12, 12)..LocalDate.of(2026, 12, 13)
        // Each createdAt instant is turned into a day in the device's default time zone, so a task
        // counts by its local creation day.
        val inRange = serverIds { Instant.parse(it.getString("createdAt")).atZone(ZoneId.systemDefault()).toLocalDate() in days }
        // The return to the history screen and the filtered list are waited for together.
        runUntil { navController.currentDestination?.id == R.id.taskHistoryFragment && shownIds() == inRange }
    }

    @Test
    fun aTaskOpensFromItsRow() {
        openHistory()
        // Tapping task 102's title must open the detail screen with 102 as its taskId argument.
        historyRow(102).findViewById<View>(R.id.titleNumber).performClick()
        runUntil { navController.currentDestination?.id == R.id.taskDetailFragment }
        assertEquals(102, navController.currentBackStackEntry!!.arguments!!.getInt("taskId"))
    }
}
