package com.garmevex.dictate.rules.domain.model.event

/** The server's workflow status of a task (Task.status holds the value). */
enum class TaskStatus(val value: String) {
    NEW("new"),
    DRAFT("draft"),
    AUTHOR_P("author_p"),
    PENDING("pending"),
    WIP("wip"),
    EDIT("edit"),
    EDIT_P("edit_p"),
    REVIEW("review"),
    REVIEW_P("review_p"),
    PROCESSING("processing"),
    PROCESSING_P("processing_p"),
    WFA("wfa"),
    WFSA("wfsa"),
    STORE("store"),
    STORE_P("store_p"),
    COMPLETED("completed"),
    DELETED("deleted"),
    REJECTED("rejected")
}
