package com.garmevex.dictate.ui.adapter.item

import com.brandongogetap.stickyheaders.exposed.StickyHeader

/**
 * The header shown above the first task of a day.
 */
class DateHeaderItem(val text: String) : ListItem(1), StickyHeader
