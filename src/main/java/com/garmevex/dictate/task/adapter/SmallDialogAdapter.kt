/*
 * Lists a fixed set of strings as selectable rows, each built into an Item when the adapter is
 * created. Rows fade in the first time they are bound, delayed by 50 ms per position. selectItem
 * marks at most one row selected and redraws them all. The click listener, background and text
 * color go unchanged to every holder.
 */
package com.garmevex.dictate.task.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Item
import com.garmevex.dictate.viewholder.SmallDialogViewHolder
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat

class SmallDialogAdapter(
      private val values: List<String>,
      private val backgroundRes: Int,
      private val textColor: Int,
      private val clickListener: View.OnClickListener)
    : RecyclerView.Adapter<SmallDialogViewHolder>() {
  /**
   * One flag per value, so a row animates only on its first bind and not when it is scrolled back
   * into view.
   */
  private val animatedFlags: MutableList<Boolean> = values.asSequence().map { false }.toMutableList()

  /**
   * Positions 0, 4 and 5 get the second argument 1, 2 and 3, and every other position gets 0.
   */
  private val items = values.mapIndexed { index, d ->
    Item(d, when (index) {
      0 -> 1
      4 -> 2
      5 -> 3
      else -> 0
    }, false)
  }

  override fun onBindViewHolder(holder: SmallDialogViewHolder, position: Int) {
    val item = items.getOrNull(position)
    if (item != null) {
      holder.bind(position, item, clickListener, backgroundRes, textColor)
    }
    // fade each item in once, staggered by its position
    if (!animatedFlags[position]) {
      // The flag is set before the animation starts, so a rebind while it runs does not restart
      // it. Example: position 3 waits 150 ms and is fully visible at 450 ms.
      animatedFlags[position] = true
      val itemView = holder.itemView
      itemView.alpha = 0f
      val animator: ViewPropertyAnimatorCompat = ViewCompat.animate(itemView)
      animator.alpha(1f)
      animator.setStartDelay(position * 50L)
      animator.setDuration(300L)
      animator.start()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmallDialogViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_small_dialog, parent, false)
    return SmallDialogViewHolder(view)
  }

  /** Marks the tapped row as the selected one. */
  fun selectItem(position: Int) {
    // This clears every other row, so selecting a second row deselects the first. An out-of-range
    // position leaves no row selected.
    items.forEachIndexed { index, item -> item.isSelected = index == position }
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return items.size
  }
}
