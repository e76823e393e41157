package com.garmevex.dictate.task.adapter

/** The rows of the task editor's list: a section, or the space after the last one. */
enum class ItemViewType(val value: Int) {
    CONTENT(0),
    FOOTER(1)
}
