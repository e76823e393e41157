/*
 * Holds a date header row of a list and sets its title through HeaderTextListener. The title view
 * is looked up once, on first use.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.viewholder.listener.HeaderTextListener

class DateHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view), HeaderTextListener {
    /**
     * Nullable, so setHeaderText does nothing when the layout has no header_title.
     */
    private val headerView: TextView? by lazy { itemView.findViewById<TextView>(R.id.header_title) }

    override fun setHeaderText(text: String) {
        headerView?.text = text
    }
}
