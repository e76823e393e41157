package com.garmevex.dictate.task.adapter

import com.garmevex.dictate.rules.domain.model.TaskAttachment

/**
 * The attachments AttachmentAdapter shows, and taps on them.
 */
interface AttachmentActionListener {

    fun getAttachmentCount(): Int

    fun getTaskAttachment(position: Int): TaskAttachment?

    fun onAttachmentClick(position: Int)

    fun onAttachmentOptionsClick(position: Int)
}
