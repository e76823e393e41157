package com.garmevex.dictate.core.list.item

/**
 * A row with a single text, the logout row.
 */
class TextSettingItem(id: Int, val text: String) : SettingItem(id, 16)
