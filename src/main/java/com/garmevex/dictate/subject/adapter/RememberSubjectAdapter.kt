/*
 * Serves remembered subjects of one subject type as filterable suggestions. It keeps its own two
 * lists: allSubjects is loaded lazily from the data source on the first filter run, and
 * visibleSubjects is what getCount, getItem and getView expose. Android's Filter runs
 * performFiltering on a worker thread and publishResults on the UI thread, where visibleSubjects
 * is replaced and the adapter notified. Rows are built through a ViewHolder stored in each view's
 * tag.
 */
package com.garmevex.dictate.subject.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.garmevex.cappagh.dictate.R

/**
 * Suggests remembered subjects of one subject type
 */
class RememberSubjectAdapter(
    context: Context,
    resource: Int,
    subjectType: SubjectType,
    dataSource: SubjectDataSource
) : ArrayAdapter<Subject>(context, resource) {

    /**
     * Created once from the first parent's context and reused for every later row.
     */
    private var inflater: LayoutInflater? = null

    override fun getItem(position: Int): Subject? {
        return visibleSubjects.getOrNull(position)
    }

    override fun getCount(): Int {
        return visibleSubjects.size
    }

    /**
     * Starts empty, so the adapter shows nothing until the first filter run publishes results.
     */
    private var visibleSubjects: MutableList<Subject> = mutableListOf()
    /**
     * Filled only while it is empty. A source that returns no subjects is queried again on every
     * run, and a non-empty list is never refreshed.
     */
    private var allSubjects: MutableList<Subject> = mutableListOf()

    override fun getFilter(): Filter {
        return subjectFilter
    }

    /**
     * Filters the adapter's own subject lists instead of the storage of [ArrayAdapter].
     */
    private val subjectFilter: Filter = object : Filter() {
        override fun convertResultToString(resultValue: Any): CharSequence {
            if (resultValue is Subject) {
                return resultValue.name
            }
            return ""
        }

        override fun performFiltering(sequence: CharSequence?): FilterResults {
            if (allSubjects.isEmpty()) {
                allSubjects.clear()
                allSubjects.addAll(filterSubjects(dataSource.getSubjects(), subjectType))
            }

            val filterSeq = sequence?.toString()?.lowercase()

            // Matches are case-insensitive substrings. With "Anna", "Hannah" and "Bob", the
            // constraint "AN" becomes "an" and yields Anna and Hannah with count 2.
            if (!filterSeq.isNullOrEmpty()) {
                val filteredSubjects = allSubjects.filter {
                    it.name.lowercase().contains(filterSeq)
                }
                val results = FilterResults()
                results.count = filteredSubjects.size
                results.values = filteredSubjects

                return results

            } else {
                val results = FilterResults()
                results.count = allSubjects.size
                // The null or empty case passes the shared allSubjects list itself rather than a
                // copy.
                results.values = allSubjects

                return results
            }
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            visibleSubjects.clear()
            // An empty constraint shows every subject.
            if (constraint != null && constraint.isEmpty()) {
                visibleSubjects.addAll(allSubjects)
                this@RememberSubjectAdapter.notifyDataSetChanged()
                return
            }
            val filteredCount = results.count

            // Zero count or a values object that is not a list clears the suggestions. Non-Subject
            // entries are dropped.
            val updatedVisibleSubjects =
                if (filteredCount > 0 && results.values is List<*>) (results.values as List<*>)
                    .mapNotNull { it as? Subject } else emptyList()

            visibleSubjects.addAll(updatedVisibleSubjects)
            this@RememberSubjectAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Ids are list positions, which shift after each filter, so ids are declared unstable.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView

        // A recycled view reuses the holder stored in its tag, and a new view gets a fresh holder.
        val viewHolder = if (view == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.context)
            }

            view = inflater?.inflate(
                R.layout.adapter_remember_subject,
                parent,
                false
            )

            val holder = ViewHolder(view)
            view?.tag = holder
            holder
        } else {
            view.tag as? ViewHolder
        }

        // A position past visibleSubjects gives null, and bind then sets a null title.
        viewHolder?.bind(getItem(position))

        return view!!
    }


    /**
     * Holds the title view of a subject row
     */
    class ViewHolder(view: View?) {
        private val title: TextView? = view?.findViewById(R.id.title)

        /**
         * Also stores the holder in the view's tag, so the assignment in getView repeats it.
         */
        init {
            view?.tag = this
        }

        fun bind(subject: Subject?) {
            title?.text = subject?.name
        }
    }
}
