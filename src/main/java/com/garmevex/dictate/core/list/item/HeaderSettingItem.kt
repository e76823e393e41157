package com.garmevex.dictate.core.list.item

import com.brandongogetap.stickyheaders.exposed.StickyHeader

/**
 * A section header of the settings list; the list keeps the current one on top.
 */
class HeaderSettingItem(id: Int, val title: String) : SettingItem(id, 1), StickyHeader
