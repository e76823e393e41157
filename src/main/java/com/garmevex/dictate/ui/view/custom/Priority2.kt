package com.garmevex.dictate.ui.view.custom

/** The priorities a task row shows, indexed by Task.priority - 1 (in the order of Priority). */
enum class Priority2 {
    NORMAL, HIGH, URGENT
}
