/*
 * Checks that NoteAdapter and AttachmentAdapter pass the tapped row's position to their callbacks.
 * Each test backs an adapter with an anonymous collector or listener over a local list and shows
 * it in a RecyclerView inside a bare Activity. It then clicks a row and compares the positions the
 * callbacks recorded. Rows exist only after a layout pass, which lay() forces at a fixed size.
 */
package com.garmevex.dictate.task.adapter

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskNote
import com.garmevex.dictate.rules.domain.model.TaskNoteDraft
import com.garmevex.dictate.rules.domain.model.TaskNoteDraftStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** A tap on a row acts on the note or attachment of that row, whatever its id. */
@RunWith(RobolectricTestRunner::class)
class RowTapTest {
    /**
     * setup() takes the activity through its start-up lifecycle, so a content view can be set on
     * it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun show(adapter: RecyclerView.Adapter<*>): RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        this.adapter = adapter
        // Setting the list as content attaches it to the activity's window.
        activity.setContentView(this)
        lay()
    }

    private fun RecyclerView.lay() {
        // An exact measure and layout at 1080 by 1920 makes the list create and bind its visible
        // view holders now. Without it, findViewHolderForAdapterPosition returns null.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun tappingANoteThatFailedResendsTheNoteOfThatRow() {
        // Only the third note carries a draft, with ERROR status, so only its row should resend.
        val notes = mutableListOf(
            TaskNote("seen", Date()),
            TaskNote("checked", Date()),
            TaskNote("urgent", Date(), draft = TaskNoteDraft(id = 1, status = TaskNoteDraftStatus.ERROR.value))
        )
        val resent = mutableListOf<Int>()
        val list = show(NoteAdapter(object : NoteCollector {
            override fun getNoteCount() = notes.size
            override fun getNote(pos: Int) = notes.getOrNull(pos)
            override fun resendNote(pos: Int) { resent += pos }
        }, "User"))
        // Position 2 holds the failed note, and the callback must receive exactly that position.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(listOf(2), resent)

        // Once sent, the note's row sends nothing again.
        notes[2] = TaskNote("urgent", Date())
        list.adapter!!.notifyDataSetChanged()
        // After notifyDataSetChanged the rows are rebound only on the next layout, so the list is
        // laid out again before the second tap.
        list.lay()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The list still holds only the first resend, so tapping the row whose note now has no
        // draft called nothing.
        assertEquals(listOf(2), resent)
    }

    @Test
    fun tappingAnAttachmentOpensTheAttachmentOfThatRow() {
        // Ids 5 and 9 differ from positions 0 and 1, so a callback that was passed an id would
        // fail the assertions.
        val attachments = listOf(TaskAttachment(id = 5, format = "pdf"), TaskAttachment(id = 9, format = "png"))
        val opened = mutableListOf<Int>()
        val options = mutableListOf<Int>()
        val list = show(AttachmentAdapter(activity, object : AttachmentActionListener {
            override fun getAttachmentCount() = attachments.size
            override fun getTaskAttachment(position: Int) = attachments.getOrNull(position)
            override fun onAttachmentClick(position: Int) { opened += position }
            override fun onAttachmentOptionsClick(position: Int) { options += position }
        }, false))
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        // A click on the file name opens the attachment and a long press on the row container asks
        // for options; both must report position 1.
        row.findViewById<View>(R.id.fileNameTextView).performClick()
        row.findViewById<View>(R.id.container).performLongClick()
        assertEquals(listOf(1), opened)
        assertEquals(listOf(1), options)
    }
}
