package com.garmevex.dictate.ui.adapter.item

import com.garmevex.dictate.rules.domain.model.Task

/**
 * A task row. dateIndex is the number of date headers up to and including this task's own, so
 * the adapter position minus dateIndex is the task's index in its list.
 */
class TaskItem(val dateIndex: Int, var task: Task?) : ListItem(0)
