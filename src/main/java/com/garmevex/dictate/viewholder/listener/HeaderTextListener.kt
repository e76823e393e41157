package com.garmevex.dictate.viewholder.listener

/**
 * A row that shows a header text.
 */
interface HeaderTextListener {

    fun setHeaderText(text: String)
}
