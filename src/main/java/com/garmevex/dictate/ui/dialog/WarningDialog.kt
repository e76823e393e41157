/*
 * Shows a one-button warning built on ConfirmationDialog. The cancel button is hidden, the OK
 * button gets the text of R.string.ok, and the title and description come from the "title" and
 * "description" arguments. When the fade-out ends the dialog navigates back; onCancel and
 * onConfirm do nothing.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnalyticsTracker

class WarningDialog : ConfirmationDialog() {
    override fun usesTransparentStatus(): Boolean {
        return false
    }
    override fun onFadeOutEnd() {
        navigator.navigateBack()
    }

    override fun onCancel() {
        // Do nothing
    }

    override fun onConfirm() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Leaves OK as the only action; this runs before the superclass's onViewCreated.
        requireView().findViewById<Button>(ViewIds.cancelButton).visibility = View.GONE

        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.trackScreen(activity, "Warning Dialog screen")

        // Runs only when an activity is attached; otherwise the OK button keeps its text from the
        // layout.
        with(activity?.resources?.getText(R.string.ok)) {
            if (this != null) {
                requireView().findViewById<Button>(ViewIds.okButton).text = this
            }
        }

        // Null, empty or whitespace-only text hides the view; other text is shown and the view
        // made visible, so a missing "description" removes that line.
        fun bindText(view: TextView, text: String?) {
            if (text.isNullOrBlank()) {
                view.visibility = View.GONE
            } else {
                view.text = text
                view.visibility = View.VISIBLE
            }
        }
        val arguments = arguments

        // Without arguments, both text views keep whatever state the layout and superclass gave
        // them.
        if (arguments != null) {
            bindText(requireView().findViewById<TextView>(R.id.confirmationTitle), arguments.getString("title"))
            bindText(requireView().findViewById<TextView>(R.id.confirmationDescription), arguments.getString("description"))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val tag: String = WarningDialog::class.java.name
    }
}
