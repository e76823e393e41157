package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R

/** The row at the end of the task history that shows a text, such as the end of the results. */
class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val footerTextView: TextView by lazy { itemView.requireViewById<TextView>(R.id.footerTextView) }

    fun bind(@StringRes textRes: Int) {
        footerTextView.setText(textRes)
    }
}
