package com.garmevex.dictate.ui.view.custom

/**
 * Gives a pager its page titles.
 */
interface TabTitleProvider {

    fun getTabTitle(position: Int): String
}
