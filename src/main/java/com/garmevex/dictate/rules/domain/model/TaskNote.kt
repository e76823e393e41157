package com.garmevex.dictate.rules.domain.model

import java.util.Date

/** A note on a task; draft is set while the note is being sent or failed to send. */
class TaskNote(
    var content: String? = null,
    var createdAt: Date? = null,
    var user: User? = null,
    var draft: TaskNoteDraft? = null
)

/** The local state of a note not yet on the server; status is a TaskNoteDraftStatus value. */
class TaskNoteDraft(
    var id: Int = 0,
    var status: Int = TaskNoteDraftStatus.UPLOADING.value
)

enum class TaskNoteDraftStatus {
    UPLOADING, ERROR;

    val value: Int get() = ordinal
}
