/*
 * Pairs each server endpoint with its path, and builds an endpoint's full address by putting the
 * current serverAddress in front of that path. Paths that hold %s or %d slots come back with the
 * slots still in them, so the caller has to format the ids in.
 */
package com.garmevex.dictate.rules.domain.request

/** The server's endpoints; value() gives an endpoint's full address on the server the setting names. */
enum class URL(private val path: String) {
    AUTH("/api/v1/auth/login"),
    EULA("/api/v1/users/me/eula"),
    CONTACT_MAIL("/api/v1/users/me/contact-email"),
    SIGNATURE("/api/v1/users/me/signature"),
    RECOVERY_PASSWORD("/api/v1/auth/password-recovery"),
    DEVICES("/api/v1/devices"),
    /**
     * This slot is %s rather than %d, so the device segment is formatted as a string.
     */
    DEVICE_PUSH_TOKEN("/api/v1/devices/%s/push-token"),
    LOGOUT("/api/v1/auth/logout"),
    USER("/api/v1/users/me"),
    USER_SETTINGS("/api/v1/users/me/settings"),
    SECURITY_PIN("/api/v1/users/me/security-pin"),
    USER_MANUALS("/api/v1/user-manuals"),
    USER_MANUAL_FILE("/api/v1/user-manuals/%s"),
    CERTIFICATE("/api/v1/certificate"),
    TASK_HISTORY("/api/v1/tasks/history"),
    GROUPS("/api/v1/groups"),
    GROUP_DOCUMENT_TYPES("/api/v1/groups/%d/document-types"),
    USER_GROUP("/api/v1/users/me/group"),
    USER_DOCUMENT_TYPE("/api/v1/users/me/document-type"),
    USER_PRIORITY("/api/v1/users/me/priority"),
    SUBJECT_SCHEDULE("/api/v1/subjects/schedule"),
    SUBJECTS("/api/v1/subjects"),
    SUBJECT_TYPES("/api/v1/subjects/types"),
    TASK_DETAIL("/api/v1/tasks/%d/detail"),
    TASK_STATUS("/api/v1/tasks/%d/status"),
    TASK_SEND_BACK("/api/v1/tasks/%d/send-back"),
    TASKS("/api/v1/tasks"),
    TASK_UPLOAD_FINISHED("/api/v1/tasks/%d/upload-finished"),
    TASK_TRANSCODING("/api/v1/tasks/%d/transcoding"),
    SYNC("/api/v1/sync"),
    TASK_PRIORITY("/api/v1/tasks/%d/priority"),
    TASK_RESET("/api/v1/tasks/%d/reset"),
    TASK_NOTES("/api/v1/tasks/%d/notes"),
    TASK_ATTACHMENTS("/api/v1/tasks/%d/attachments"),
    /**
     * This path has two %d slots, filled in the order they appear: the task id first, then the
     * attachment id.
     */
    TASK_ATTACHMENT("/api/v1/tasks/%d/attachments/%d"),
    TASK_ATTACHMENT_FILE("/api/v1/tasks/%d/attachments/%d/file"),
    LOGS("/api/v1/logs"),
    CREDENTIALS("/api/v1/backups/credentials");

    companion object {
        /**
         * serverAddress is read on every call, so assigning it changes every later address. The
         * path is appended with no separator added, so a serverAddress that ends in a slash gives
         * a double slash.
         */
        fun value(url: URL): String = serverAddress + url.path
    }
}
