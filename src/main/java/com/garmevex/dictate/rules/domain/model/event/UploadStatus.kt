package com.garmevex.dictate.rules.domain.model.event

/** Where a recording is in its way to the server, stored on tasks and task queues as value (the ordinal). */
enum class UploadStatus {
    NOT_READY,
    READY_TO_UPLOAD,
    UPLOADING,
    UPLOAD_NEEDS_COMPLETE,
    UPLOAD_PENDENT,
    UPLOADED_NEEDS_NOTIFY,
    UPLOAD_ERROR,
    UPLOAD_NEEDS_COMPLETE_ERROR,
    UPLOAD_CREATE_ERROR,
    UPLOAD_NOT_NOTIFIED,
    UPLOAD_NOTIFY_ATTEMPT,
    TRANSCODING_ERROR,
    MIX_ERROR,
    DRAFT,
    UPLOADED,
    TRANSCODING;

    val value: Int get() = ordinal
}
