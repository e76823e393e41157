package com.garmevex.dictate.ui.adapter.item

/**
 * A row of a task list. type is the adapter view type: 0 task, 1 date header, 2 footer, 3 loader.
 */
abstract class ListItem(val type: Int)
