package com.garmevex.dictate.core.list.item

/**
 * A row with a title and a description. Rows are shown disabled (greyed) unless the caller says
 * otherwise, as the editable account rows do.
 */
class TwoLinesSettingItem(
    id: Int,
    val title: String,
    val description: String = "",
    val isDisabled: Boolean = true
) : SettingItem(id, 8)
