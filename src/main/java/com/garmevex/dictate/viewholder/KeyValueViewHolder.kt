/*
 * Binds a key and an optional value into two text views, draws an optional edit icon at the end of
 * the value, and stores the position in the row's tag for the shared click listener.
 */
package com.garmevex.dictate.viewholder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R

class KeyValueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val keyView by lazy { itemView.findViewById<TextView>(R.id.keyTextView) }
    private val valueView by lazy { itemView.findViewById<TextView>(R.id.valueTextView) }

    fun bind(
        position: Int,
        key: String,
        value: String?,
        editIcon: Drawable?,
        clickListener: View.OnClickListener
    ) {
        keyView.text = key
        valueView.text = value

        valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null)
        // With the value view not clickable, a tap on it is handled by the row's listener.
        valueView.isClickable = false
        itemView.tag = position
        itemView.setOnClickListener(clickListener)

        // Value fills the width left over by the key
        if (itemView.width != 0) {
            valueView.layoutParams = (valueView.layoutParams).apply {
                width = itemView.width - keyView.width
            }
        }
    }
}
