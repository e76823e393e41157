/*
 * Shows a loading card that cannot be cancelled and registers a layout listener on it once its
 * view exists. dismissCard closes the dialog right away through the navigator and does not use the
 * duration.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.main.dialog_loading.*

class LoadingDialog : BaseDialog() {

    override fun dismissCard(duration: Long) {
        navigator.closeDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This blocks back presses and outside taps, so the dialog closes only through
        // dismissCard.
        isCancelable = false
        val cardView = cardView
        if (isAdded) {
            val listener = LoadingLayoutListener(this, cardView, this)
            cardView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }
    override fun usesTransparentStatus() = true

    override fun getLayoutId() = R.layout.dialog_loading
}
