/*
 * Base confirmation card that wires an OK button labelled with the delete string and a cancel
 * path, then fades the card out before handing control back to a subclass. A tap on OK, on the
 * cancel button or on the surrounding container runs disableButtons, then onConfirm or onCancel,
 * then fadeOut. The fade's end callback calls onFadeOutEnd only while the fragment is still added,
 * and dismissCard reuses the same fade.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnimationHelper

abstract class ConfirmationDialog : BaseDialog() {
    /**
     * Saved in the instance state under the key oldStatusBarColor and read back in onViewCreated;
     * it stays 0 when there is no saved state.
     */
    private var oldStatusBarColor = 0
    /**
     * The duration argument is ignored, so this fade always lasts 200 ms.
     */
    override fun dismissCard(duration: Long) {
        fadeOut()
    }

    /**
     * Turning off both buttons and the container on the first tap keeps a second tap from calling
     * onConfirm or onCancel again while the fade runs.
     */
    private fun disableButtons() {
        val cancelButton = requireView().requireViewById<Button>(ViewIds.cancelButton)
        cancelButton.isEnabled = false
        val okButton = requireView().requireViewById<Button>(ViewIds.okButton)
        okButton.isEnabled = false
        requireView().requireViewById<FrameLayout>(ViewIds.container).isEnabled = false
    }

    private fun fadeOut() {
        // Render on a hardware layer while the fade-out runs
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        animateView(requireView().requireViewById(ViewIds.container), false)
        // Resetting alpha and translation first makes the fade always start from a fully opaque
        // card at its rest position.
        requireView().requireViewById<LinearLayout>(ViewIds.innerContainer).alpha = 1.0f
        requireView().requireViewById<LinearLayout>(ViewIds.innerContainer).translationY = 0.0f
        val animator: ViewPropertyAnimator = requireView().requireViewById<LinearLayout>(ViewIds.innerContainer)
            .animate()
            .alpha(0.0f)
            .setDuration(200L)
            .setInterpolator(AccelerateInterpolator())
        AnimationHelper.addListener(animator, {
            // The callback can arrive after the fragment is detached, and then the layer reset and
            // onFadeOutEnd are both skipped.
            if (isAdded) {
                view?.setLayerType(View.LAYER_TYPE_NONE, null)
                onFadeOutEnd()
            }
        })
        animator.start()
    }

    abstract fun onFadeOutEnd()
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("oldStatusBarColor", oldStatusBarColor)
        super.onSaveInstanceState(outState)
    }

    abstract fun onCancel()
    abstract fun onConfirm()
    override fun getLayoutId(): Int =
        R.layout.dialog_default

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) oldStatusBarColor = savedInstanceState.getInt("oldStatusBarColor")
        requireView().requireViewById<Button>(ViewIds.okButton).setText(R.string.delete)
        requireView().requireViewById<Button>(ViewIds.okButton).setOnClickListener {
            disableButtons()
            onConfirm()
            fadeOut()
        }
        // Tapping outside the card or on the cancel button cancels the dialog
        for (subView in arrayOf<View>(
            requireView().requireViewById<FrameLayout>(ViewIds.container),
            requireView().requireViewById<Button>(ViewIds.cancelButton)
        )) {
            // Only views that are visible at this point get the cancel listener.
            if (subView.visibility == View.VISIBLE) {
                subView.setOnClickListener {
                    disableButtons()
                    onCancel()
                    fadeOut()
                }
            }
        }
        animateView(requireView().requireViewById(ViewIds.container), true)
    }

}
