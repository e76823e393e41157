package com.garmevex.dictate.task.adapter

/**
 * Which subject list an adapter shows: the day's schedule or the search over all subjects.
 */
enum class SubjectListType {
    SCHEDULE,
    SEARCH
}
