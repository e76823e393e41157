/*
 * Exercises SubjectListAdapter on the search list without a RecyclerView: view holders are created
 * and bound by hand, and each row's text is read back. The data source reads the mutable subjects
 * and moreToLoad fields on every call. A test can therefore change them and bind again to see the
 * adapter follow.
 */
package com.garmevex.dictate.task.adapter

import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Subject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubjectListAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each subject gets its name's first two letters as visitor id, and all share the Admitted
     * status.
     */
    private var subjects = listOf("Ann Hill", "Bo Lane", "Cy Moor").map { Subject(name = it, visitorId = it.take(2), patientStatus = "Admitted") }
    private var moreToLoad = true

    private val source = object : SubjectDataSource {
        override fun getSubjectCount(listType: SubjectListType) = subjects.size
        override fun getSubject(listType: SubjectListType, position: Int) = subjects.getOrNull(position)
        // isSearching answers from moreToLoad, which the first test flips to compare both states.
        override fun isSearching() = moreToLoad
    }

    /**
     * A new adapter is built on each call, so item counts are read fresh from the source. Every
     * span is the same plain text appearance.
     */
    private fun adapter(): SubjectListAdapter {
        val span = TextAppearanceSpan(context, android.R.style.TextAppearance)
        return SubjectListAdapter(SubjectListType.SEARCH, source, false, "No subject", null, View.OnClickListener {},
            span, span, span, span, span, span, 0, 0)
    }

    private fun rows(): List<String> {
        val adapter = adapter()
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.onCreateViewHolder(FrameLayout(context), adapter.getItemViewType(position))
            adapter.onBindViewHolder(holder, position)
            // Only the first line of the left text view is kept, so rows compare by their leading
            // text.
            holder.itemView.findViewById<TextView>(R.id.leftTextView).text.toString().substringBefore("\n")
        }
    }

    @Test
    fun theSearchListShowsEveryResultWhilePagesAreStillToCome() {
        val end = context.getString(R.string.end_of_results)
        // Three subjects give five rows: the "No subject" row at 0, the names at 1 to 3, and the
        // end-of-results row at 4.
        assertEquals(listOf("No subject", "Ann Hill", "Bo Lane", "Cy Moor", end), rows())
        moreToLoad = false
        assertEquals(listOf("No subject", "Ann Hill", "Bo Lane", "Cy Moor", end), rows())
    }

    @Test
    fun theEndRowOfAShorterListShowsNoStatusOfTheSubjectItsRowShowedBefore() {
        val adapter = adapter()
        // With three subjects, position 3 holds the last name, so its status view starts out
        // visible.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), adapter.getItemViewType(3))
        adapter.onBindViewHolder(holder, 3)
        val status = holder.itemView.findViewById<TextView>(R.id.subjectStatus)
        assertEquals(View.VISIBLE, status.visibility)

        subjects = subjects.take(2)
        // After the list is cut to two subjects, position 3 is the end row. Binding it into the
        // same holder must turn the status left by the earlier subject invisible.
        adapter.onBindViewHolder(holder, 3)
        assertEquals(View.INVISIBLE, status.visibility)
    }
}
