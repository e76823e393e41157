/*
 * Shows a selected day with previous and next arrows, and opens a date picker when the view itself
 * is tapped. Every change to the current date, whether from the arrows, the picker or
 * setCurrentDate, goes through the observable _currentDate. That property first tells the
 * registered listener and then refreshes the label. The label reads today, yesterday or tomorrow
 * when the date is within one day of now, and a formatted date otherwise.
 */
package com.garmevex.dictate.ui.view.custom

import android.app.DatePickerDialog
import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garmevex.cappagh.dictate.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.properties.Delegates

class DateFilterView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
    private var dateChangeListener: OnDateUpdateListener? = null
    /**
     * The callback runs on each assignment, even of an equal date, but not for this initial value,
     * so the label stays unset until a listener is registered or the date changes.
     */
    private var _currentDate: Date by Delegates.observable(Date()) { _, _, _ ->
        notifyListener()
        updateDateLabel()
    }

    private val previousImageView: ImageView
    private val nextImageView: ImageView
    private val dateDisplayView: TextView

    init {
        orientation = HORIZONTAL
        inflate(context, R.layout.datefilter_view, this)
        // The children exist only after inflate has added them, so these lookups must stay after
        // that call.
        previousImageView = requireViewById(R.id.imageViewPrevious)
        nextImageView = requireViewById(R.id.imageViewNext)
        dateDisplayView = requireViewById(R.id.textViewDateDisplay)
        setupClickListeners()
        setOnClickListener { showDatePicker() }
    }

    private fun notifyListener() {
        dateChangeListener?.onDateChanged(_currentDate)
    }

    private fun setupClickListeners() {
        nextImageView.setOnClickListener {
            showNextDay()
        }
        previousImageView.setOnClickListener {
            showPreviousDay()
        }
    }

    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        // The picker starts at the present day and time, not at the shown date, and a picked day
        // keeps the current time of day.
        calendar.time = Date()

        DatePickerDialog(
            context,
            R.style.DatePickerDialogTheme,
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                setCurrentDate(calendar.time)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE)
        ).show()
    }

    private fun updateDateLabel() {
        dateDisplayView.apply {
            when {
                DateUtils.isToday(_currentDate.time) -> setText(R.string.today)
                // A date one day before today lands on today when a day is added, which marks it
                // as yesterday; the next test does the reverse to mark tomorrow.
                DateUtils.isToday(_currentDate.time + DateUtils.DAY_IN_MILLIS) -> setText(R.string.yesterday)
                DateUtils.isToday(_currentDate.time - DateUtils.DAY_IN_MILLIS) -> setText(R.string.tomorrow)
                else -> text = dateFormat.format(_currentDate.time)
            }
        }
    }

    fun showNextDay() {
        // Moves by a fixed 86,400,000 ms rather than by a calendar day, and the assignment
        // triggers the listener and the label update.
        _currentDate = Date(_currentDate.time + DateUtils.DAY_IN_MILLIS)
    }

    fun showPreviousDay() {
        _currentDate = Date(_currentDate.time - DateUtils.DAY_IN_MILLIS)
    }

    fun setCurrentDate(newDate: Date) {
        _currentDate = newDate
    }

    /**
     * Delivers the current date to the new listener at once and draws the label, so the view shows
     * a date as soon as it is wired up.
     */
    fun setOnDayUpdateListener(onDateUpdateListener: OnDateUpdateListener) {
        this.dateChangeListener = onDateUpdateListener
        notifyListener()
        updateDateLabel()
    }

    interface OnDateUpdateListener {
        fun onDateChanged(date: Date)
    }
}
