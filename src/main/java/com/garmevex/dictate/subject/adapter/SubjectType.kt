package com.garmevex.dictate.subject.adapter

/**
 * The field a remembered-subject suggestion is shown and matched by.
 */
enum class SubjectType {
    FULL_NAME,
    VID
}
