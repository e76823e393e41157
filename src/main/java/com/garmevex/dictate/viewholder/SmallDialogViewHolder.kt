package com.garmevex.dictate.viewholder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Item

/**
 * A row of the small card dialogs. Item.type: 0 an option, 1 the header, 2 "delete", 3 "send".
 * The row's tag is its position, which the dialogs' click listener reads.
 */
class SmallDialogViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val textView: TextView = view.requireViewById<TextView>(R.id.smallDialogText)

    /** A row of the priority, upload and draft cards. */
    fun bind(
        position: Int,
        item: Item,
        clickListener: View.OnClickListener,
        backgroundRes: Int,
        selectedColorRes: Int,
        headerBackground: Drawable?,
        dividerBackground: Drawable?,
        headerTextColor: Int,
        textColor: Int,
        accentColor: Int
    ) {
        bindText(position, item, clickListener)
        when {
            item.type == 1 -> {
                itemView.background = headerBackground
                textView.setTextColor(headerTextColor)
            }
            item.isSelected -> {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, selectedColorRes))
                textView.setTextColor(accentColor)
            }
            item.type == 2 -> {
                itemView.background = dividerBackground
                textView.setTextColor(textColor)
            }
            else -> {
                itemView.setBackgroundResource(backgroundRes)
                textView.setTextColor(textColor)
            }
        }
    }

    /** A row of the queued task's card (notes, attachments). */
    fun bind(position: Int, item: Item, clickListener: View.OnClickListener, backgroundRes: Int, textColor: Int) {
        bindText(position, item, clickListener)
        itemView.setBackgroundResource(backgroundRes)
        textView.setTextColor(textColor)
    }

    private fun bindText(position: Int, item: Item, clickListener: View.OnClickListener) {
        textView.text = item.text
        itemView.tag = position
        itemView.isSelected = item.isSelected
        itemView.setOnClickListener(clickListener)
    }
}
