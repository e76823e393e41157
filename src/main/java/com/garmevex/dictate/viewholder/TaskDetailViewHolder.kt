/*
 * Binds one HTML field of a task, either editable or read-only, into a header label and a
 * rich-text editor. The holder listens for the editor's initial load to record the item height. On
 * later binds it applies that height as a minimum, so the row does not collapse while the editor
 * reloads.
 */
package com.garmevex.dictate.viewholder

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.ui.view.custom.CustomRichEditor
import com.garmevex.dictate.ui.view.custom.CustomRichEditorCallback
import jp.wasabeef.richeditor.RichEditor
import java.util.Locale

class TaskDetailViewHolder(view: View): RecyclerView.ViewHolder(view), RichEditor.AfterInitialLoadListener {
    private var measuredHeight = 0
    private val headerView: TextView by lazy { itemView.findViewById<TextView>(R.id.headerTextView) }
    private val contentEditor: CustomRichEditor by lazy { itemView.findViewById<CustomRichEditor>(R.id.contentRichEditor) }

    /**
     *  Preserve the editor height:
     *  store the measured item height once the editor has loaded, and use it as the minimum
     *  height of the item when it is bound again.
     */
    override fun onAfterInitialLoad(isLoaded: Boolean) {
        // A height of 0 means the item is not laid out yet, so it is ignored instead of
        // overwriting the stored value.
        if (isLoaded) itemView.height.let { if (it > 0) measuredHeight = it }
    }

    fun bind(position: Int, key: String, taskDetail: TaskDetail, headerNonEditable: String, textChangeListener: RichEditor.OnTextChangeListener, customRichEditorCallback: CustomRichEditorCallback) {
        measuredHeight.let { if (it > 0) itemView.minimumHeight = it }
        // A key missing from fields skips all binding, and the views keep whatever they showed
        // before.
        taskDetail.fields[key]?.let { html ->
            val isStatic = taskDetail.staticFields.contains(key)
            // Static keys go through headerNonEditable with the uppercased key as its only
            // argument. Editable keys show just the uppercased key.
            headerView.text = if (isStatic) String.format(headerNonEditable, key.uppercase(Locale.getDefault())) else key.uppercase(Locale.getDefault())
            contentEditor.tag = position
            contentEditor.setCustomRichEditorCallback(customRichEditorCallback)
            contentEditor.setOnInitialLoadListener(this)
            contentEditor.setOnTextChangeListener(textChangeListener)
            contentEditor.setEditorBackgroundColor(Color.TRANSPARENT)
            contentEditor.setHtml(html)
            contentEditor.setInputEnabled(!isStatic)
            contentEditor.alpha = if (isStatic) 0.5f else 1.0f
        }
    }

    fun stopEditor() {
        // Any exception from stopLoading is swallowed, so this method never throws to its caller.
        try {
            contentEditor.stopLoading()
        } catch (e: Exception) {
            // Do nothing
        }
    }
}
