/*
 * Binds one attachment row of a RecyclerView: format icon, file name, an info line built from
 * owner and creation date, an include marker and an upload spinner. The constructor wires the
 * shared listeners once. bind must run on every reuse, because it writes the position into the
 * view tags that those listeners read. Upload status drives showProgress and hideProgress, which
 * share the progressBar field, so repeated binds add at most one spinner to the FileFormatView.
 */
package com.garmevex.dictate.viewholder

import android.annotation.SuppressLint
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskAttachmentUploadStatus
import com.garmevex.dictate.ui.view.custom.FileFormatView
import java.text.SimpleDateFormat

class AttachmentViewHolder(view: View, clickListener: View.OnClickListener, longClickListener: View.OnLongClickListener) : RecyclerView.ViewHolder(view) {
    private val containerView: FrameLayout by lazy { view.findViewById<FrameLayout>(R.id.container)}
    private val fileFormatView: FileFormatView by lazy { view.findViewById<FileFormatView>(R.id.fileFormatView) }
    private val fileNameView: TextView by lazy { view.findViewById<TextView>(R.id.fileNameTextView) }
    private val infoView: TextView by lazy { view.findViewById<TextView>(R.id.infoTextView) }
    private val includeView: TextView by lazy { view.findViewById<TextView>(R.id.includeTextView) }
    /**
     * Null whenever no spinner is attached. showProgress sets it and hideProgress clears it, so it
     * also serves as the is-showing flag.
     */
    private var progressBar: ProgressBar? = null

    private fun showProgress() {
        // The elvis turns this into a no-op when a spinner already exists, so binding the same
        // uploading row twice does not stack ProgressBars.
        progressBar ?: ProgressBar(ContextThemeWrapper(fileFormatView.context, R.style.ProgressBar_White)).also { pb ->
            pb.isIndeterminate = true
            pb.visibility = View.VISIBLE
            // These sizes are raw pixels, not dp, so the spinner looks smaller on denser screens.
            val params = FrameLayout.LayoutParams(100, 100).also { p ->
                p.gravity = Gravity.CENTER
            }
            progressBar = pb
            fileFormatView.addView(pb, params)
        }
    }

    private fun hideProgress() {
        // Failures go to LoggerDelegate.emitter when one is set and are dropped otherwise.
        // progressBar stays set if removeView threw.
        try {
            progressBar?.let { pb ->
                fileFormatView.removeView(pb)
                progressBar = null
            }
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /**
     * All four views share the listeners, and bind tags each with the row's position so a listener
     * can tell which attachment was touched.
     */
    init {
        containerView.setOnClickListener(clickListener)
        containerView.setOnLongClickListener(longClickListener)
        fileFormatView.setOnClickListener(clickListener)
        fileFormatView.setOnLongClickListener(longClickListener)
        fileNameView.setOnClickListener(clickListener)
        fileNameView.setOnLongClickListener(longClickListener)
        infoView.setOnClickListener(clickListener)
        infoView.setOnLongClickListener(longClickListener)
    }

    @SuppressLint("SetTextI18n")
    fun bind(topPadding: Int,
             taskAttachment: TaskAttachment,
             formatStyle: Int,
             descriptionOwnerDate: String,
             descriptionDate: String,
             dateFormat: SimpleDateFormat,
             skipProgress: Boolean) {
        // The tags are refreshed on every bind because a recycled holder would otherwise carry the
        // previous row's position.
        containerView.tag = bindingAdapterPosition
        fileFormatView.tag = bindingAdapterPosition
        fileNameView.tag = bindingAdapterPosition
        infoView.tag = bindingAdapterPosition
        containerView.setPadding(0, topPadding, 0, 0)
        fileFormatView.setFileFormat(taskAttachment.format, formatStyle)
        fileNameView.text = taskAttachment.originalFileName
        // There are three outcomes. A missing createdAt gives an empty line. A date with a
        // non-empty owner formats descriptionOwnerDate with the name and then the date. A null or
        // empty owner falls back to descriptionDate with the date alone.
        taskAttachment.createdAt?.let {
            val date = dateFormat.format(it)
            taskAttachment.ownerName?.takeIf { name -> name.isNotEmpty() }?.let { name ->
                infoView.text = String.format(descriptionOwnerDate, name, date)
            } ?: let {
                infoView.text = String.format(descriptionDate, date)
            }
        } ?: let {
            infoView.text = ""
        }
        includeView.visibility = if (taskAttachment.include) View.VISIBLE else View.GONE
        // When skipProgress is set, or the status is unrecognised, the spinner and the uploading
        // state stay as the previous bind left them.
        if (!skipProgress) when (taskAttachment.uploadStatus) {
            TaskAttachmentUploadStatus.UPLOADING.value -> {
                fileFormatView.showUploading()
                showProgress()
            }
            TaskAttachmentUploadStatus.UPLOADED.value -> {
                fileFormatView.hideUploading()
                hideProgress()
            }
            TaskAttachmentUploadStatus.ERROR.value -> {
                fileFormatView.hideUploading()
                hideProgress()
            }
            else -> {
                // Do nothing
            }
        }
    }
}
