/*
 * Binds a TwoLinesSettingItem into a title and description row and stores the position in the
 * row's tag for the shared click listener. An empty title hides the title view and leaves only the
 * description. Both texts take the secondary colour when the item is disabled.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.core.list.item.TwoLinesSettingItem

class DescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView by lazy { itemView.requireViewById<TextView>(R.id.setting_title) }
    private val descriptionView by lazy { itemView.requireViewById<TextView>(R.id.setting_description) }

    fun bind(position: Int, item: TwoLinesSettingItem?, onClickListener: View.OnClickListener) {
        itemView.tag = position
        itemView.setOnClickListener(onClickListener)
        // A null item still sets the tag and listener, but the text and colours stay as the
        // recycled view last showed them.
        item?.let { setting ->
            if (setting.title.isNotEmpty()) {
                titleView.text = setting.title
                // VISIBLE is set again because a recycled holder may have had its title hidden by
                // an earlier item with an empty title.
                titleView.visibility = View.VISIBLE
                descriptionView.text = setting.description
            } else {
                titleView.visibility = View.GONE
                descriptionView.text = setting.description
            }

            // Disabled items take the secondary text colour, the others the layout's primary one.
            val color = ContextCompat.getColor(itemView.context,
                if (setting.isDisabled) R.color.colorAdapterTextSecondary else R.color.colorAdapterTextPrimary)
            titleView.setTextColor(color)
            descriptionView.setTextColor(color)
        }
    }
}
