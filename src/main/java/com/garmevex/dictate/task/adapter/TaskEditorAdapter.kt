/*
 * Shows one editor row per entry of possibleOrder, all bound to the same TaskDetail, followed by
 * one footer row. The item count, the view type and binding each treat any position at or past
 * possibleOrder.size as the footer. Each row's editor is stopped when the row leaves the window.
 */
package com.garmevex.dictate.task.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.viewholder.TaskDetailViewHolder
import com.garmevex.dictate.ui.view.custom.CustomRichEditorCallback
import jp.wasabeef.richeditor.RichEditor

class TaskEditorAdapter(private val nonEditableField: String, private val possibleOrder: List<String>,
                        private val taskDetail: TaskDetail,
                        private val textChangeListener: RichEditor.OnTextChangeListener,
                        private val customRichEditorCallback: CustomRichEditorCallback) : RecyclerView.Adapter<TaskDetailViewHolder>() {

    override fun onBindViewHolder(holder: TaskDetailViewHolder, position: Int) {
        // Skips the footer: with three entries the count is four, and position 3 gets no bind.
        if (possibleOrder.size - 1 < position) {
            return
        }
        holder.bind(position, possibleOrder[position], taskDetail, nonEditableField,
                textChangeListener, customRichEditorCallback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):TaskDetailViewHolder {
        // Any view type other than CONTENT gets the footer layout.
        val layoutToUse = if (viewType == ItemViewType.CONTENT.value) R.layout.adapter_task_editor else R.layout.adapter_task_editor_footer
        return TaskDetailViewHolder(LayoutInflater.from(parent.context).inflate(layoutToUse, parent, false))
    }

    override fun onViewDetachedFromWindow(holder: TaskDetailViewHolder) {
        // The editor is stopped before the base class handles the detach.
        holder.stopEditor()
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount() = possibleOrder.size + 1

    override fun getItemViewType(position: Int): Int {
        // With three entries, positions 0 to 2 are CONTENT and position 3 is FOOTER.
        return if (possibleOrder.size - 1 < position) ItemViewType.FOOTER.value else ItemViewType.CONTENT.value
    }

    override fun getItemId(position: Int): Long {
        // Return the item's position in the list as its id
        return position.toLong()
    }
}
