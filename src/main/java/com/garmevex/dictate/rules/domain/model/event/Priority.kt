package com.garmevex.dictate.rules.domain.model.event

/** A task's priority, in the order of R.array.priorities; value is the 1-based number the server keeps. */
enum class Priority {
    NORMAL, HIGH, URGENT;

    val value: Int get() = ordinal + 1
}
