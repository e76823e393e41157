/*
 * Binds a settings section header: its title and a click listener.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.core.list.item.HeaderSettingItem

/** A section header of the settings list. */
class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val titleView by lazy { itemView.requireViewById<TextView>(R.id.header_title) }

    fun bind(position: Int, item: HeaderSettingItem, onClickListener: View.OnClickListener) {
        // The tag holds the position passed in, so one shared listener can tell which header was
        // clicked.
        itemView.tag = position
        itemView.setOnClickListener(onClickListener)
        titleView.text = item.title
    }
}
