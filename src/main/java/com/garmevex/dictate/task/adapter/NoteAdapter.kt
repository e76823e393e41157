/*
 * Shows a collector's notes in a RecyclerView, reading the count and each row from the collector
 * on demand rather than holding a list of its own. Every row shares one Calendar, one date format
 * and one click listener, and a tap whose view tag is an Int goes back to the collector as a
 * resend request.
 */
package com.garmevex.dictate.task.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.viewholder.TaskNoteViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class NoteAdapter(
    private val collector: NoteCollector,
    private val userString: String
) :
    RecyclerView.Adapter<TaskNoteViewHolder>() {

  /**
   * Created on the first bind and then shared by all rows.
   */
  private val calendar: Calendar by lazy { Calendar.getInstance() }

  private val dateFormat = SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault())

  /**
   * Tags that are not Int, including a null tag, are ignored.
   */
  private val clickListener = View.OnClickListener { v ->
    when (val tag = v.tag) {
      is Int -> collector.resendNote(tag)
      else -> {
      }
    }
  }

  override fun onBindViewHolder(holder: TaskNoteViewHolder, position: Int) {
    // A null note leaves the holder showing whatever it was last bound with.
    collector.getNote(position)?.let { note ->
      holder.bind(note, calendar, dateFormat, userString)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskNoteViewHolder {
    val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.adapter_task_note, parent, false)
    return TaskNoteViewHolder(view, clickListener)
  }

  override fun getItemCount(): Int {
    return collector.getNoteCount()
  }
}
