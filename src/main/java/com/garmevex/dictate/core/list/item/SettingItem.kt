package com.garmevex.dictate.core.list.item

/**
 * A row of the settings list. viewType is the adapter view type: 1 header, 2 selector, 4 toggle,
 * 8 two lines, 16 text (logout).
 */
abstract class SettingItem(val id: Int, val viewType: Int)
