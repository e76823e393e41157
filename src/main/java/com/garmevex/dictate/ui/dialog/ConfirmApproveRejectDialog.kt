/*
 * Shows a confirmation card in one of two modes, approve or delete, picked by an "Approve" flag
 * read first from saved state and then from the fragment arguments. onViewCreated sets the title,
 * description and button label for that mode, attaches a layout listener to the card, then wires
 * the buttons. Tapping the backdrop or cancel fades the card out and closes it through the
 * navigator. Tapping the approve button writes the flag into the previous back-stack entry's
 * SavedStateHandle under the class-name tag.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.core.view.ViewCompat
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.common.util.setListener
import kotlinx.android.synthetic.main.dialog_approve_reject_document.*

class ConfirmApproveRejectDialog : BaseDialog() {

    companion object {
        private val TAG = ConfirmApproveRejectDialog::class.java.name
        fun getTag() = TAG
        fun newInstance() = ConfirmApproveRejectDialog()
    }

    // Starts in approve mode and is saved under "Approve", so a recreated dialog keeps the same
    // wording.
    private var approve = true


    private fun setupButtons() {
        for (subView in arrayOf(
            container,
            cancelButton
        )) {
            // Disabling all three controls first stops a second tap from starting another fade or
            // posting a result while the first action runs.
            subView.setOnClickListener {
                container.isEnabled = false
                cancelButton.isEnabled = false
                approveButton.isEnabled = false
                animateOut()
            }
        }
        approveButton.setOnClickListener {
            container.isEnabled = false
            cancelButton.isEnabled = false
            approveButton.isEnabled = false
            // The screen underneath reads true for approve or false for delete under this tag; the
            // safe calls mean nothing is posted when there is no previous entry.
            findNavController().previousBackStackEntry?.savedStateHandle?.set(
                ConfirmApproveRejectDialog.getTag(),
                approve
            )
        }
    }

    /**
     * Animate this view out.
     */
    private fun animateOut() {
        animateView(container, false)

        innerContainer.alpha = 1f
        val animator = ViewCompat.animate(innerContainer)
            .alpha(0f)
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
        // The isAdded check keeps a late animation end from calling closeDialog on a detached
        // fragment.
        animator.setListener({
            if (isAdded) navigator.closeDialog()
        })
        animator.start()
    }

    override fun dismissCard(duration: Long) {
        innerContainer.alpha = 1f
        animateView(container, false)
        val animator = ViewCompat.animate(innerContainer)
            .alpha(0f)
            .setDuration(200)
        animator.setListener({
            if (isAdded) navigator.closeDialog()
        })
        animator.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This key must match the one read back in onViewCreated.
        outState.putBoolean("Approve", approve)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.run {
            approve = getBoolean("Approve")
        }
        // Arguments are read after saved state, so when both hold "Approve" the argument value
        // wins.
        arguments?.run {
            approve = getBoolean("Approve")
        }

        // For example, approve=false gives the confirm-delete title, the delete description and a
        // delete button label.
        titleTextView.setText(if (approve) R.string.action_confirm_approve else R.string.action_confirm_delete)
        descriptionTextView.setText(if (approve) R.string.confirm_approve else R.string.confirm_delete)
        approveButton.setText(if (approve) R.string.approve else R.string.delete)
        val cardView = cardView
        // The listener is registered only while the fragment is attached.
        if (isAdded) {
            val listener = ApproveLayoutListener(this, cardView, this)
            cardView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
        setupButtons()
    }

    override fun usesTransparentStatus() = true

    override fun getLayoutId() = R.layout.dialog_approve_reject_document
}
