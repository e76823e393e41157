package com.garmevex.dictate.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The empty row after a task's attachments. */
class AttachmentFooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
