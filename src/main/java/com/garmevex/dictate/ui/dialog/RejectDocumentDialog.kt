/*
 * Shows a card with three outcomes for a document (cancel, send back or reject) and hands the
 * choice to the previous navigation entry. After the view is created, a one-shot global layout
 * listener binds the buttons. Each click disables every control so that only one choice is
 * recorded, stores the choice in rejected, and calls dismissWithAnimation. That method fades the
 * outer container and the inner card. When the inner fade ends, it either writes the choice into
 * the previous back-stack entry's saved state under tag or, for cancel, navigates back.
 * dismissCard goes through the same animated path.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.common.util.setListener

class RejectDocumentDialog : BaseDialog() {
    override fun usesTransparentStatus(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_reject_document
    }

    /**
     * Null means cancel, which is also the value before any click; false means send back and true
     * means reject. It is read only when the fade-out ends.
     */
    private var rejected: Boolean? = null

    /**
     * Ignores delay and always uses the animated dismissal, which leaves rejected as it is.
     */
    override fun dismissCard(delay: Long) {
        dismissWithAnimation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.trackScreen(activity, "Reject Document Dialog screen")

        val cardView = requireView().findViewById<CardView>(ViewIds.cardView)
        if(isAdded){
            // Buttons are bound once the card has been laid out.
            cardView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removes itself first, so later layout passes do not bind the click listeners
                    // again.
                    cardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    bindButtons()
                }
            })
        }
    }

    private fun bindButtons() {
        // Tapping the container or Cancel records no choice, which makes the fade end in
        // navigateBack.
        listOf(requireView().findViewById<FrameLayout>(ViewIds.container),
            requireView().findViewById<Button>(ViewIds.cancelButton)).forEach {
            it.setOnClickListener {
                requireView().findViewById<FrameLayout>(ViewIds.container).isEnabled = false
                requireView().findViewById<Button>(ViewIds.cancelButton).isEnabled = false
                requireView().findViewById<Button>(ViewIds.rejectButton).isEnabled = false
                requireView().findViewById<Button>(ViewIds.sendBackButton).isEnabled = false

                rejected = null
                dismissWithAnimation()
            }
        }

        requireView().findViewById<Button>(ViewIds.sendBackButton).setOnClickListener {
            requireView().findViewById<FrameLayout>(ViewIds.container).isEnabled = false
            requireView().findViewById<Button>(ViewIds.cancelButton).isEnabled = false
            requireView().findViewById<Button>(ViewIds.rejectButton).isEnabled = false
            requireView().findViewById<Button>(ViewIds.sendBackButton).isEnabled = false

            rejected = false
            dismissWithAnimation()
        }

        requireView().findViewById<Button>(ViewIds.rejectButton).setOnClickListener {
            requireView().findViewById<FrameLayout>(ViewIds.container).isEnabled = false
            requireView().findViewById<Button>(ViewIds.cancelButton).isEnabled = false
            requireView().findViewById<Button>(ViewIds.rejectButton).isEnabled = false
            requireView().findViewById<Button>(ViewIds.sendBackButton).isEnabled = false
            rejected = true
            dismissWithAnimation()
        }
    }

    private fun dismissWithAnimation() {
        animateView(requireView().findViewById<FrameLayout>(ViewIds.container), false)

        // The inner card is reset to fully opaque, so its 200 ms fade always starts from 1 while
        // the container runs its own 250 ms fade through animateView.
        requireView().findViewById<LinearLayout>(ViewIds.innerContainer).alpha = 1f

        val animate = ViewCompat.animate(requireView().findViewById<LinearLayout>(ViewIds.innerContainer))

        animate.alpha(0f)
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
        // Runs when the inner fade finishes. A non-null choice is stored in the previous entry's
        // savedStateHandle under tag, where the screen below can observe it; a null choice just
        // navigates back.
        animate.setListener({
            if (rejected != null) {
                findNavController().previousBackStackEntry?.savedStateHandle?.set(
                    RejectDocumentDialog.tag,
                    rejected ?: false
                )
            } else {
                navigator.navigateBack()
            }
        })
        animate.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Result key, the fully qualified class name of this dialog.
         */
        val tag: String = RejectDocumentDialog::class.java.name
        fun newInstance() = RejectDocumentDialog()
    }
}
