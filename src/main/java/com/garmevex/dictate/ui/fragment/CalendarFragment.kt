/*
 * Lets the user pick a date range on a calendar and hands it back to the screen beneath it in the
 * navigation back stack. An optional start and end passed in the arguments preselect the range.
 * The calendar view is inflated asynchronously into a container and configured once it is
 * attached. The check button reads the selection, stores a CalendarRangeUpdated or null in the
 * previous entry's saved state under screenTag, and then goes back.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.navigation.fragment.findNavController
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import java.io.Serializable
import org.threeten.bp.LocalDate

class CalendarFragment : BaseDictateFragment() {

    /**
     * This stays null unless both the start and end arguments were supplied. While it is null, the
     * calendar opens with nothing preselected.
     */
    private var dateRange: ClosedRange<LocalDate>? = null

    override fun getLayoutResId(): Int {
        return R.layout.fragment_calendar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            val dateRangeStart = getSerializable("dateRangeStart") as LocalDate?
            val dateRangeEndInclusive =
                getSerializable("dateRangeEndInclusive") as LocalDate?

            if (dateRangeStart != null && dateRangeEndInclusive != null) {
                dateRange = dateRangeStart..dateRangeEndInclusive
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addCalendarView()
        setupToolbar()
        setupCompleteButton()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun updateCalendarView(view: MaterialCalendarView) {
        // The served material-calendarview (1.4.3) has no layout attribute for the selection mode.
        view.selectionMode = MaterialCalendarView.SELECTION_MODE_RANGE
        applyDateRange(view)
    }

    /**
     * LocalDate months run from 1 to 12, while CalendarDay here takes a zero-based month. March,
     * with monthValue 3, is therefore passed as 2, and setupCompleteButton adds the 1 back.
     */
    private fun applyDateRange(view: MaterialCalendarView) {
        dateRange?.let {
            view.selectRange(
                CalendarDay.from(it.start.year, it.start.monthValue - 1, it.start.dayOfMonth),
                CalendarDay.from(it.endInclusive.year, it.endInclusive.monthValue - 1, it.endInclusive.dayOfMonth)
            )
        }

        // Capping the maximum at today keeps future days from being selected. The edit takes
        // effect only when commit is called.
        view.state().edit().apply {
            setMaximumDate(CalendarDay.today())
        }.commit()
    }

    private fun addCalendarView() {
        activity?.let {
            // The layout is inflated off the main thread and the listener runs back on it. For
            // that reason the view is added to the container and configured only inside the
            // callback.
            AsyncLayoutInflater(it)
                .inflate(
                    R.layout.view_calendar,
                    view?.findViewById<FrameLayout>(ViewIds.calendarViewContainer),
                    object : AsyncLayoutInflater.OnInflateFinishedListener {
                        override fun onInflateFinished(
                            view: View, resid: Int, parent: ViewGroup?
                        ) {
                            parent?.addView(view)
                            (view as? MaterialCalendarView)?.let {
                                updateCalendarView(it)
                            }
                        }
                    })
        }
    }

    private fun setupCompleteButton() {
        requireView().findViewById<ImageButton>(ViewIds.calendarCompleteButton)!!.setOnClickListener {
            val completedDates = requireView().findViewById<MaterialCalendarView>(ViewIds.calendarView)!!.selectedDates
            // The first and last selected days become the ends of the range. With a single day
            // selected, both ends are that same day.
            val from = completedDates.firstOrNull()?.let { LocalDate.of(it.year, it.month + 1, it.day) }
            val to = completedDates.lastOrNull()?.let { LocalDate.of(it.year, it.month + 1, it.day) }
            // An empty selection stores null under the same key, which overwrites any earlier
            // result before going back.
            if (from == null && to == null) {
                findNavController().previousBackStackEntry?.savedStateHandle?.set<Any>(
                    CalendarFragment.screenTag, null
                )
                backPressedDispatcher().onBackPressed()
                return@setOnClickListener
            }

            // Both values come from the same list, so they are either both null or both set.
            if (from != null && to != null) {
                findNavController().previousBackStackEntry?.savedStateHandle?.set<Any>(
                    CalendarFragment.screenTag,
                    CalendarRangeUpdated(
                        from, to
                    )
                )
            }
            backPressedDispatcher().onBackPressed()
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(ViewIds.toolbar)!!.apply {
            setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
            setNavigationOnClickListener {
                backPressedDispatcher().onBackPressed()
            }
        }
    }

    /**
     * The class is Serializable so it can be placed in a SavedStateHandle, where the receiving
     * screen reads it under screenTag.
     */
    data class CalendarRangeUpdated(
        val dateRangeStart: LocalDate,
        val dateRangeEndInclusive: LocalDate
    ) : Serializable

    /**
     * resultKey and screenTag both return the class's fully qualified name, so either one can be
     * used to read the result.
     */
    companion object {
        private val TAG = CalendarFragment::class.java.name
        fun resultKey(): String = TAG

        val screenTag: String
            get() = TAG
    }
}
