package com.garmevex.dictate.ui.dialog

import android.view.ViewTreeObserver
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

/**
 * Shows a dialog's card (LoadingDialog, ConfirmApproveRejectDialog) once it has been laid out: a 200 ms fade-in, while the dialog is added.
 */
class LoadingLayoutListener(
    private val dialog: BaseDialog,
    private val cardView: CardView,
    private val owner: Fragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        cardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (!dialog.isAdded || !owner.isAdded) return
        cardView.alpha = 0f
        cardView.animate().alpha(1f).setDuration(200).start()
    }
}
