/*
 * Binds a SelectorSettingItem as a title with its current choice beside it and a drop-down arrow
 * after that choice. The position is stored in the row's tag, and the shared listener handles
 * taps.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.core.list.item.SelectorSettingItem
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate

class SelectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView by lazy { itemView.requireViewById<TextView>(R.id.setting_title) }
    private val selectedView by lazy { itemView.requireViewById<TextView>(R.id.setting_selected) }

    fun bind(position: Int, item: SelectorSettingItem?, onClickListener: View.OnClickListener) {
        itemView.tag = position
        itemView.setOnClickListener(onClickListener)
        item?.let { setting ->
            titleView.text = setting.title
            // A selectedValue that is null, empty or only whitespace falls back to defaultValue,
            // so a value of " " shows the default.
            if (setting.selectedValue.isNullOrBlank()) {
                selectedView.text = setting.defaultValue
            } else {
                selectedView.text = setting.selectedValue
            }

            // If loading the app's arrow drawable throws, the error goes to LoggerDelegate.emitter
            // when one is set, and the platform's arrow_down_float is used instead, so the row
            // still shows an arrow.
            try {
                selectedView.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(itemView.context, R.drawable.ic_arrow_drop_down_black_24dp),
                    null
                )
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
                selectedView.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(itemView.context, android.R.drawable.arrow_down_float),
                    null
                )
            }

        }
    }
}
