package com.garmevex.dictate.rules.helper

/** What happened to a row of the task's attachments. */
enum class TaskAttachmentChange {
    INSERTED, UPDATED, REMOVED
}
