/*
 * Collects a free-text reason for sending a document back, prefilled with a previous reason, and
 * passes it to the previous navigation entry. onCreate reads oldReason from the arguments. After
 * the card's first layout, a one-shot listener fills the text field and binds the buttons. Cancel
 * or a tap on the container hides the keyboard, disables the controls and dismisses; Send back
 * does the same after setting sendBackChosen. dismissWithAnimation fades both containers and, once
 * the inner fade ends, either publishes the reason under tag or navigates back.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.KeyboardUtils
import com.garmevex.dictate.common.util.setListener

class SendBackDocumentDialog : BaseDialog() {
    override fun usesTransparentStatus(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_send_back
    }

    /**
     * Prefill for the reason field. It stays empty when there are no arguments or no "oldReason"
     * entry.
     */
    private var oldReason: String = ""
    /**
     * Set only by the Send back button. It decides at the end of the fade whether a result is
     * published.
     */
    private var sendBackChosen: Boolean = false


    /**
     * Ignores delay. An outside dismiss leaves sendBackChosen as it is, so unless Send back was
     * pressed it ends in navigateBack.
     */
    override fun dismissCard(delay: Long) {
        dismissWithAnimation()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { oldReason = it.getString("oldReason", "") }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.trackScreen(activity, "Send Back Document Dialog screen")

        val cardView = requireView().findViewById<CardView>(ViewIds.cardView)
        if(isAdded){
            // The previous reason and the buttons are set up once the card has been laid out.
            cardView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removes itself first so the reason is not reset and the buttons are not
                    // rebound on later layout passes.
                    cardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    requireView().findViewById<EditText>(ViewIds.reasonTextInputEditText).setText(oldReason)
                    bindButtons()
                }
            })
        }


    }

    private fun bindButtons() {

        listOf(requireView().findViewById<FrameLayout>(ViewIds.container),
            requireView().findViewById<Button>(ViewIds.cancelButton)).forEach {
            it.setOnClickListener {
                // Closes the keyboard that the reason field may have opened before the card fades.
                KeyboardUtils.hideKeyboard(this, view)

                requireView().findViewById<FrameLayout>(ViewIds.container).isEnabled = false
                requireView().findViewById<Button>(ViewIds.cancelButton).isEnabled = false
                requireView().findViewById<Button>(ViewIds.sendBackButton).isEnabled = false

                dismissWithAnimation()
            }
        }

        requireView().findViewById<Button>(ViewIds.sendBackButton).setOnClickListener {
            KeyboardUtils.hideKeyboard(this, view)

            requireView().findViewById<FrameLayout>(ViewIds.container).isEnabled = false
            requireView().findViewById<Button>(ViewIds.cancelButton).isEnabled = false
            requireView().findViewById<Button>(ViewIds.sendBackButton).isEnabled = false

            sendBackChosen = true
            dismissWithAnimation()

        }
    }

    private fun dismissWithAnimation() {
        animateView(requireView().findViewById<FrameLayout>(ViewIds.container), false)

        requireView().findViewById<LinearLayout>(ViewIds.innerContainer).alpha = 1f

        val animate = ViewCompat.animate(requireView().findViewById<LinearLayout>(ViewIds.innerContainer))

        animate.alpha(0f)
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
        animate.setListener({
            if (sendBackChosen) {
                // An empty field gives null. Otherwise surrounding whitespace is trimmed, so "
                // late  " becomes "late", while a field holding only spaces is not empty and
                // yields an empty string.
                val reason = with(requireView().findViewById<EditText>(ViewIds.reasonTextInputEditText).text) {
                    if (isEmpty()) {
                        null
                    } else {
                        trim().toString()
                    }
                }
                // A null reason is also stored under the same key, so the screen below receives a
                // value even when nothing was typed.
                findNavController().previousBackStackEntry?.savedStateHandle?.set(
                    SendBackDocumentDialog.tag,
                    reason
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
        val tag: String = SendBackDocumentDialog::class.java.name
        fun newInstance() = SendBackDocumentDialog()
    }
}
