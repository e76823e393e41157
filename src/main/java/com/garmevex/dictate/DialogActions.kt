/*
 * Builds navigation directions for the recovery password dialog through a companion factory, so
 * callers need no instance.
 */
package com.garmevex.dictate

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R

class DialogActions {

    companion object Factory {

        fun recoveryPasswordAction(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_recovery_password_dialog)
        }
    }
}
