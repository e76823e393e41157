/*
 * Shows strings as selectable rows. Each string is wrapped in an Item whose selected flag marks at
 * most one row, and a starting position out of range falls back to row 0. Binding hands
 * SmallDialogViewHolder the row's Item, the listener, the selected or normal background resource
 * and the text colour. It also fades each row in once, delayed more the further down the row is.
 * selectItem moves the flag and asks the RecyclerView to rebind, after a pause on slow devices.
 */
package com.garmevex.dictate.task.adapter

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.Item
import com.garmevex.dictate.viewholder.SmallDialogViewHolder
import com.garmevex.dictate.util.DeviceUtils

class SelectorAdapter(private val items: List<String>, private var selectedPosition: Int, private val backgroundRes: Int, private val selectedBackgroundRes: Int, private val clickListener: View.OnClickListener): RecyclerView.Adapter<SmallDialogViewHolder>() {

    // Tracks which rows already played their fade-in animation
    private val animatedFlags = items.asSequence().map { false }.toMutableList()
    /**
     * Built once from items: with 3 items and selectedPosition 5, checkIndex falls back to 0, so
     * row 0 starts selected.
     */
    private val rowItems = items.mapIndexed{ index, s ->
        val checkIndex = if (selectedPosition > items.size - 1 || selectedPosition < 0) 0
        else selectedPosition
        Item(s, 0, index == checkIndex)
    }

    override fun onBindViewHolder(holder: SmallDialogViewHolder, position: Int) {
        rowItems.getOrNull(position)?.let {
            // The selected row takes selectedBackgroundRes's colour as its ground; the text, the adapters' text colour.
            holder.bind(position, it, clickListener, if (it.isSelected) selectedBackgroundRes else backgroundRes,
                    ContextCompat.getColor(holder.itemView.context, R.color.colorAdapterTextPrimary))
        }
        // A position fades in only the first time it is bound; later binds of it leave alpha
        // untouched. Row 4 starts after 4 * 15 = 60 ms.
        if (!animatedFlags[position]) {
            animatedFlags[position] = true
            holder.itemView.alpha = 0f
            ViewCompat.animate(holder.itemView).alpha(1f).setDuration(150).setStartDelay(
                    position * 15L).start()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmallDialogViewHolder {
        return SmallDialogViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_small_dialog, parent, false))
    }

    fun selectItem(selectedItem: Int) {
        try {
            // On slow devices the update is posted 350 ms later through a Handler on the calling
            // thread's Looper; otherwise it runs at once.
            val delay = if (DeviceUtils.isSlowDevice) 350L else 0L

            if (delay == 0L) {
                this.selectedPosition = selectedItem
                // Every flag is recomputed, so at most one row stays selected; an index outside
                // the list clears them all.
                rowItems.forEachIndexed{ index, item ->
                    item.isSelected = index == selectedItem
                }
                notifyDataSetChanged()
                notifyItemRangeChanged(0, rowItems.size)
                notifyItemChanged(this.selectedPosition)
            } else {
                Handler().postDelayed({
                    this.selectedPosition = selectedItem
                    rowItems.forEachIndexed{ index, item ->
                        item.isSelected = index == selectedItem
                    }
                    notifyDataSetChanged()
                    notifyItemRangeChanged(0, rowItems.size)
                    notifyItemChanged(this.selectedPosition)
                }, delay)
            }
        } catch (logException: Exception) {
            // An exception thrown while the update runs synchronously goes to the LoggerDelegate
            // emitter if one is set and is not rethrown.
            LoggerDelegate.emitter?.invoke(logException)
        }
    }

    override fun getItemCount() = rowItems.size
}
