package com.garmevex.dictate.ui.fragment.listener

/**
 * Messages the host activity shows for the screens.
 */
interface DialogNavigator {

    fun showTaskEditError()

    fun showDraftSaved()
}
