/*
 * Shows one row per key in a RecyclerView. Each row is inflated from the recorder settings layout
 * into a KeyValueViewHolder and bound with the key, the value and drawable at the same index, and
 * the shared click listener. The last row gets a background without a divider. With a null click
 * listener the rows are created but never bound.
 */
package com.garmevex.dictate.task.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.viewholder.KeyValueViewHolder

class RecorderSettingsAdapter(
        private val keys: List<String>,
        private val drawables: List<Drawable?>,
        val values: List<String?>,
        private val clickListener: View.OnClickListener?
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueViewHolder {
        return KeyValueViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_recorder_settings, parent, false))
    }

    override fun getItemCount(): Int {
        return keys.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        clickListener?.apply{
            keys.getOrNull(holder.adapterPosition)?.run {
                if (holder is KeyValueViewHolder) {
                    holder.bind(holder.adapterPosition, this, values[position], drawables.getOrNull(position), this@apply)
                    // With 4 keys, the row at adapterPosition 3 matches keys.size and takes the
                    // no-divider background.
                    if (keys.size == holder.adapterPosition + 1) holder.itemView.setBackgroundResource(R.drawable.selector_audio_recording_no_divider)
                }
            }
        }
    }

    override fun getItemId(position: Int) = position.toLong()
}
