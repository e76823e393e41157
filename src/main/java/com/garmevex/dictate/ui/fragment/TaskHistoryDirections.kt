/*
 * Builds the single navigation action from task history to the calendar. The action carries an
 * optional date range. The two dates are written into the argument Bundle under "dateRangeStart"
 * and "dateRangeEndInclusive". A null date is still written under its key as null. Equality and
 * hashing cover both ends of the range.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R
import org.threeten.bp.LocalDate
import java.io.Serializable

class TaskHistoryDirections private constructor() {
  private class CalendarAction(
    private val dateRangeStart: LocalDate?,
    private val dateRangeEndInclusive: LocalDate?
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_task_history_to_calendar

    override val arguments: Bundle get() {
      val result = Bundle()
      // The class-level checks run on every read of arguments. The backport LocalDate is
      // Serializable and not Parcelable, so the Serializable branch stores it.
      if (Parcelable::class.java.isAssignableFrom(LocalDate::class.java)) {
        result.putParcelable("dateRangeStart", this.dateRangeStart as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(LocalDate::class.java)) {
        result.putSerializable("dateRangeStart", this.dateRangeStart)
      } else {
        throw UnsupportedOperationException(LocalDate::class.java.name + 
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      if (Parcelable::class.java.isAssignableFrom(LocalDate::class.java)) {
        result.putParcelable("dateRangeEndInclusive", this.dateRangeEndInclusive as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(LocalDate::class.java)) {
        result.putSerializable("dateRangeEndInclusive", this.dateRangeEndInclusive)
      } else {
        throw UnsupportedOperationException(LocalDate::class.java.name + 
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is CalendarAction && this.dateRangeStart == other.dateRangeStart &&
          this.dateRangeEndInclusive == other.dateRangeEndInclusive
    }

    /**
     * A null end counts as 0. For example, both dates null give a hash of 0, and only the end date
     * set gives just that date's hash.
     */
    override fun hashCode(): Int =
        (this.dateRangeStart?.hashCode() ?: 0) * 31 + (this.dateRangeEndInclusive?.hashCode() ?: 0)

    override fun toString(): String =
        "ActionTaskHistoryToCalendar(dateRangeStart=${this.dateRangeStart}, " +
            "dateRangeEndInclusive=${this.dateRangeEndInclusive})"
  }

  companion object Factory {
    /**
     * Either bound may be null, for example to open the calendar without a preselected range.
     */
    fun calendar(dateRangeStart: LocalDate?, dateRangeEndInclusive: LocalDate?): NavDirections =
        CalendarAction(dateRangeStart, dateRangeEndInclusive)
  }
}
