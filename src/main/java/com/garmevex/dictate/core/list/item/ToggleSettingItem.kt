package com.garmevex.dictate.core.list.item

/**
 * A row with a switch.
 */
class ToggleSettingItem(id: Int, val title: String, val isChecked: Boolean) : SettingItem(id, 4)
