/*
 * Forwards a click on a row's view to the shared UserManualClickListener, passing the UserManual
 * this listener was built with, whatever view was clicked.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import com.garmevex.dictate.rules.domain.model.UserManual
import com.garmevex.dictate.ui.fragment.listener.UserManualClickListener

/**
 * A tap on a user manual row.
 */
class UserManualItemClickListener(
    private val userManualClickListener: UserManualClickListener,
    private val userManual: UserManual
) : View.OnClickListener {

    override fun onClick(v: View?) {
        userManualClickListener.onUserManualClick(userManual)
    }
}
