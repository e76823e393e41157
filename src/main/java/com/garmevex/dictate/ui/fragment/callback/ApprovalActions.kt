package com.garmevex.dictate.ui.fragment.callback

/**
 * Actions the home screen passes on to its tabs. A tab that has nothing to do for one of them
 * keeps the empty body.
 */
interface ApprovalActions {

    fun refreshChildren() {}

    fun stopChildren() {}

    fun reloadChildren() {}

    fun onTabDeselected() {}
}
