package com.garmevex.dictate.ui.fragment.listener

import com.garmevex.dictate.rules.domain.model.UserManual

/**
 * A tap on a user manual row.
 */
interface UserManualClickListener {

    fun onUserManualClick(userManual: UserManual)
}
