package com.garmevex.dictate.ui.adapter.item

import androidx.annotation.StringRes

/**
 * The row at the end of a task list that shows a text.
 */
class TaskFooter(@StringRes val textRes: Int) : ListItem(2)
