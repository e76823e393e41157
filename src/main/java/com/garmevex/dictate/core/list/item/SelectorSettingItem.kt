package com.garmevex.dictate.core.list.item

/**
 * A row that shows the selected value, or defaultValue when nothing is selected.
 */
class SelectorSettingItem(
    id: Int,
    val title: String,
    val selectedValue: String?,
    val defaultValue: String
) : SettingItem(id, 2)
