/*
 * Shows a task's attachments in a RecyclerView followed by one footer row, with the row count, row
 * data and click handling all delegated to the AttachmentActionListener passed in. The adapter
 * keeps no copy of the list: it asks the listener for the count and for each attachment on every
 * bind. Per-format background colors and two label strings are resolved once at construction. They
 * are then handed, with the shared date format and the read-only flag, to each
 * AttachmentViewHolder.
 */
package com.garmevex.dictate.task.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.viewholder.AttachmentFooterViewHolder
import com.garmevex.dictate.viewholder.AttachmentViewHolder
import java.text.SimpleDateFormat
import java.util.Locale

@SuppressLint("DefaultLocale")
class AttachmentAdapter(
    context: Context,
    private val collector: AttachmentActionListener,
    private val readOnly: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Day/month/year pattern in the device locale, shared by every bound row.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private val colorsByFormat = mutableMapOf<String, Int>()
    /**
     * Shared by all attachment rows; the position comes from the clicked view's tag, and a tag
     * that is not an Int is ignored.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { v ->
        (v.tag as? Int)?.let { collector.onAttachmentClick(it) }
    }
    /**
     * Returns false when the tag is not an Int, so the long press is not consumed; otherwise it
     * asks the listener for that position's options and consumes the press.
     */
    private val longClickListener: View.OnLongClickListener = View.OnLongClickListener { v ->
        val position = v.tag as? Int ?: return@OnLongClickListener false
        collector.onAttachmentOptionsClick(position)
        true
    }

    private val rightPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_right_disclosure)
    private val ownerCreatedAtText = context.resources.getString(R.string.attachment_owner_created_at)
    private val createdAtText = context.resources.getString(R.string.attachment_created_at)

    init {
        // The empty key holds the fallback color; lowercase() leaves these literal keys unchanged,
        // so each known format maps to its own color.
        listOf("pdf", "png", "jpg", "").forEach { format ->
            val color = when (format.lowercase()) {
                "png" -> R.color.pngBackgroundColor
                "pdf" -> R.color.pdfBackgroundColor
                "jpg" -> R.color.jpgBackgroundColor
                else -> R.color.unknownFormatBackgroundColor
            }
            colorsByFormat[format] = ContextCompat.getColor(context, color)
        }
    }

    /**
     * One extra row for the footer, so with 3 attachments there are 4 rows and position 3 is the
     * footer.
     */
    override fun getItemCount(): Int = collector.getAttachmentCount() + 1

    override fun getItemViewType(position: Int): Int {
        // Only the last position is type 1 (footer); all earlier ones are type 0, matching the
        // cases in onCreateViewHolder.
        return if (position < itemCount - 1) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows get no binding.
        if (holder.itemViewType == 0) {
            val viewHolder = holder as? AttachmentViewHolder ?: return
            // Skips binding when the listener has no attachment for this position.
            val item = collector.getTaskAttachment(position) ?: return

            // Only the first row gets the extra right padding.
            val padding = if (position == 0) rightPadding else 0
            // Lookup is by exact format string, so any format other than pdf, png or jpg,
            // including a different letter case, gets the color stored under the empty key.
            val color = colorsByFormat[item.format] ?: colorsByFormat[""]!!
            viewHolder.bind(padding, item, color, ownerCreatedAtText, createdAtText, dateFormat, readOnly)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_task_attachment, parent, false)
                AttachmentViewHolder(view, clickListener, longClickListener)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_task_attachment_footer, parent, false)
                AttachmentFooterViewHolder(view)
            }
            else -> throw IllegalStateException("Invalid viewType")
        }
    }
}
