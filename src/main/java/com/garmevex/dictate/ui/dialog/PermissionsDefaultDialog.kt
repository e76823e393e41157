/*
 * Uses the ConfirmationDialog layout to ask for permissions. The OK button reads "Open settings"
 * when the "showOpenSettings" argument is true. Confirming posts a boolean result under the
 * class-name key, false in the open-settings case and true otherwise, while cancel posts nothing.
 * The dialog closes when the fade-out ends.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.main.dialog_confirmation.*

class PermissionsDefaultDialog : ConfirmationDialog() {

    companion object {
        private val TAG = PermissionsDefaultDialog::class.java.name

        fun getTag() = TAG
        fun resultKey(): String = TAG
    }

    override fun onFadeOutEnd() {
        navigator.closeDialog()
    }

    override fun onConfirm() {
        // With showOpenSettings true this posts false and returns, so the later true result is
        // never set; missing arguments or false post true.
        arguments?.let {
            if (it.getBoolean("showOpenSettings")) {
                setResultValue(TAG, false)
                return
            }
        }
        setResultValue(TAG, true)
    }

    override fun onCancel() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleTextView.setText(R.string.grant_permissions)
        contentTextView.setText(R.string.grant_permissions_items)
        // Missing arguments fall back to false, which matches onConfirm posting true in that case.
        val showOpenSettings = arguments?.getBoolean("showOpenSettings") ?: false

        okButton.setText(if (showOpenSettings) R.string.open_settings else R.string.ok)
    }

    override fun usesTransparentStatus() = true

}
