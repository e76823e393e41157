package com.garmevex.dictate.core.list.item

/**
 * A section header of the settings list.
 */
class HeaderSettingItem(id: Int, val title: String) : SettingItem(id, 1)
