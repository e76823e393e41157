package com.garmevex.dictate.rules.domain.model

/** A row of the small card lists: type 0 an option, 1 a header, 2 a "delete" row, 3 a "send" row. */
class Item(val text: String, val type: Int, var isSelected: Boolean)
