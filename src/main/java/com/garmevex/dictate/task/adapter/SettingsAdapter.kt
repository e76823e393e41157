/*
 * Holds a mutable list of SettingItem rows, each choosing its layout through its viewType. The
 * same list is handed to the sticky headers library through getAdapterData. Callers rebuild it
 * with clearItems and addItem, which do not notify, and then call refreshAll so the RecyclerView
 * rebinds. onCreateViewHolder maps a view type to a layout and holder. onBindViewHolder binds only
 * when the item's class matches that type, giving toggle rows their own listener. The logout row
 * reads logoutVisible each time it is bound.
 */
package com.garmevex.dictate.task.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.core.list.item.HeaderSettingItem
import com.garmevex.dictate.core.list.item.SelectorSettingItem
import com.garmevex.dictate.core.list.item.SettingItem
import com.garmevex.dictate.core.list.item.TextSettingItem
import com.garmevex.dictate.core.list.item.ToggleSettingItem
import com.garmevex.dictate.core.list.item.TwoLinesSettingItem
import com.garmevex.dictate.viewholder.DescriptionViewHolder
import com.garmevex.dictate.viewholder.HeaderViewHolder
import com.garmevex.dictate.viewholder.LogoutViewHolder
import com.garmevex.dictate.viewholder.SelectionViewHolder
import com.garmevex.dictate.viewholder.SwitchViewHolder

class SettingsAdapter(private val onClickListener: View.OnClickListener, private val onSwitchClickListener: View.OnClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {

    /**
     * Returned by reference from getAdapterData, so the sticky header handler always sees the
     * current rows.
     */
    private val items = mutableListOf<SettingItem>()
    private var logoutVisible = false

    private fun inflateItem(parent: ViewGroup, layout: Int): View {
        return LayoutInflater.from(parent.context).inflate(layout, parent, false)
    }

    override fun getAdapterData(): List<SettingItem> {
        return items
    }

    /**
     * Only appends; the RecyclerView learns of the row after refreshAll.
     */
    fun addItem(settingItem: SettingItem) {
        items.add(settingItem)
    }

    /**
     * Rebinds every row, after the rows were rebuilt; their count may have changed.
     */
    fun refreshAll() {
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
    }

    // View types: 1 header, 2 selector, 4 toggle, 8 two lines, 16 logout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any other viewType throws, so every SettingItem added must report one of these five
        // values.
        return when (viewType) {
            1 -> HeaderViewHolder(inflateItem(parent, R.layout.adapter_settings_header))
            4 -> SwitchViewHolder(inflateItem(parent, R.layout.adapter_settings_toggle))
            8 -> DescriptionViewHolder(inflateItem(parent, R.layout.adapter_settings_two_lines))
            2 -> SelectionViewHolder(inflateItem(parent, R.layout.adapter_settings_selector))
            16 -> LogoutViewHolder(inflateItem(parent, R.layout.adapter_settings_logout))
            else -> throw java.lang.IllegalArgumentException("Invalid View Type")
        }
    }

    fun setLogoutVisible(visible: Boolean) {
        logoutVisible = visible
        // Only the last row is rebound, so the logout item must be last: with 6 items, position 5
        // is refreshed.
        notifyItemChanged(itemCount - 1)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // If an item's class does not fit its view type, the row is left unbound rather than
        // failing.
        when(holder.itemViewType) {
            1 -> if (item is HeaderSettingItem ) (holder as HeaderViewHolder).bind(position, item, onClickListener)
            4 -> if (item is ToggleSettingItem ) (holder as SwitchViewHolder).bind(position, item, onSwitchClickListener)
            8 -> if (item is TwoLinesSettingItem ) (holder as DescriptionViewHolder).bind(position, item, onClickListener)
            2 -> if (item is SelectorSettingItem ) (holder as SelectionViewHolder).bind(position, item, onClickListener)
            // A logout row takes a TextSettingItem and shows its text with the current visibility
            // flag.
            16 -> if (item is TextSettingItem ) (holder as LogoutViewHolder).bind(position, item.text, logoutVisible, onClickListener)
        }
    }

    /**
     * Ids are just positions, so an id names a row only while the list order stays the same.
     */
    override fun getItemId(position: Int) = position.toLong()
}
