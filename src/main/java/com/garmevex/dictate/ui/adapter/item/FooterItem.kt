package com.garmevex.dictate.ui.adapter.item

/**
 * The empty row at the end of a task list.
 */
class FooterItem : ListItem(2)
