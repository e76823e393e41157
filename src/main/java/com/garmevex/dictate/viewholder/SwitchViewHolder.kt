/*
 * Binds a ToggleSettingItem as a title and a switch, tagging both the row and the switch with the
 * position.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.core.list.item.ToggleSettingItem

class SwitchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val switchButton by lazy { itemView.requireViewById<Switch>(R.id.switch_button) }
    val titleView by lazy { itemView.requireViewById<TextView>(R.id.setting_title) }

    fun bind(
            position: Int,
            item: ToggleSettingItem?,
            onSwitchButtonClick: View.OnClickListener
    ) {
        itemView.tag = position
        switchButton.tag = position
        // A tap anywhere on the row calls the switch's performClick, which toggles the switch and
        // runs onSwitchButtonClick, so both kinds of tap reach the same listener.
        itemView.setOnClickListener { switchButton.performClick() }
        switchButton.setOnClickListener(onSwitchButtonClick)
        item?.let { setting ->
            titleView.text = setting.title
            // The listener is an OnClickListener, so setting isChecked here changes the switch's
            // state without calling it.
            switchButton.isChecked = setting.isChecked
        }
    }
}
