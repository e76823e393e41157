/*
 * Turns plain strings into small-dialog rows, wrapping each in an Item that carries a style type
 * and a selected flag, and passes each Item with the shared colours, drawables and click listener
 * to SmallDialogViewHolder.bind. The items list is built once in init and never replaced.
 * selectItem rewrites the selected flags in place and redraws every row. Each row fades in the
 * first time it is bound, with a delay that grows with its position, and the animated flags record
 * which rows have done so.
 */
package com.garmevex.dictate.task.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Item
import com.garmevex.dictate.viewholder.SmallDialogViewHolder

class SelectableSmallDialogAdapter(
    private val values: List<String>,
    private var selectedPosition: Int,
    private val backgroundRes: Int,
    private val selectedColorRes: Int,
    private var headerBackground: Drawable?,
    private var dividerBackground: Drawable?,
    private val headerTextColor: Int,
    private val textColor: Int,
    private val accentColor: Int,
    private val clickListener: View.OnClickListener
) : RecyclerView.Adapter<SmallDialogViewHolder>() {
    private val items: List<Item>
    // Tracks which positions have already played their fade-in animation
    private var animated: MutableList<Boolean> =
        values.asSequence().map { false }.toMutableList()

    init {
        val list = mutableListOf<Item>()

        values.forEachIndexed { index, value ->
            // Item style is chosen by the item's index
            val type = when (index) {
                // Index 0 gets type 1, index 4 type 2 and index 5 type 3, and every other index
                // gets type 0, so three values produce types 1, 0, 0.
                0 -> 1
                4 -> 2
                5 -> 3
                else -> 0
            }
            val selected = if ((selectedPosition > values.size - 1) && (selectedPosition < 0)) 0 else selectedPosition
            list.add(Item(value, type, index == selected))
        }

        items = list
    }

    override fun onBindViewHolder(holder: SmallDialogViewHolder, position: Int) {
        items.getOrNull(position)?.let {
            holder.bind(position, it, clickListener, backgroundRes, selectedColorRes, headerBackground, dividerBackground, headerTextColor, textColor, accentColor)
        }

        // These flags are never reset, so a row that is bound again after scrolling appears at
        // full alpha at once. For position 3 the fade waits 150 ms and then runs for 300 ms.
        if (!animated[position]) {
            animated[position] = true
            holder.itemView.alpha = 0f
            ViewCompat.animate(holder.itemView).apply {
                alpha(1f)
                setStartDelay((50 * position).toLong())
                setDuration(300)
                start()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmallDialogViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_small_dialog, parent, false)
        return SmallDialogViewHolder(v)
    }

    /** Marks the tapped row as the selected one. */
    fun selectItem(position: Int) {
        // Every item's flag is rewritten, so at most the item at position stays selected, and a
        // position outside the list clears all of them.
        items.forEachIndexed { index, item -> item.isSelected = index == position }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
