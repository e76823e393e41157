/*
 * Positions a priority dialog's card after layout has given it a size, then animates it into view.
 * It runs as a view tree layout listener and removes itself on the first pass where the owner
 * fragment is added. Next it places dialogView from the "cy" and "cx" dialog arguments and puts
 * the root and card on hardware layers. It then either plays a combined corner, scale and alpha
 * reveal or a plain fade, depending on DeviceUtils.supportsCircularReveal(). The matching end
 * listener is handed the card, the priority dialog and this listener.
 */
package com.garmevex.dictate.ui.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import androidx.cardview.widget.CardView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnimationFactory
import com.garmevex.dictate.util.DeviceUtils
import kotlin.math.min

class PriorityDialogRevealListener(
    val owner: BaseDialog,
    val rootView: View,
    val baseDialog: BaseDialog,
    val dialogView: View,
    val priorityDialog: PriorityDialog,
    val layerView: View,
) : ViewTreeObserver.OnGlobalLayoutListener {
    @SuppressLint("ObsoleteSdkInt")
    override fun onGlobalLayout() {
        // If the owner is not added, this returns while still registered, so the next layout pass
        // calls it again.
        if (!owner.isAdded) {
            return
        }
        // Removing itself before any work keeps placement and animation to a single run. The
        // pre-16 branch uses the older name of the same removal method.
        if (Build.VERSION.SDK_INT < 16) {
            rootView.viewTreeObserver.removeGlobalOnLayoutListener(this)

        } else {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        val dialogArgs = baseDialog.arguments
        if (dialogArgs != null) {
            // Top edge example: "cy" 120 plus padding 16 puts the card at y 136. A missing "cy"
            // reads as 0.
            val dialogY = dialogArgs.getInt("cy")
            val dialogPadding =
                baseDialog.resources.getDimensionPixelSize(R.dimen.adapter_dialog_padding)
            dialogView.y = (dialogY + dialogPadding).toFloat()
        }
        var dialogX: Int
        // In landscape the card's right edge is placed one margin to the left of "cx". For
        // example, cx 1000, width 300 and margin 20 give x 680. The measured width is available
        // because layout has finished.
        if (baseDialog.isLandscape()) {

            val args = baseDialog.arguments
            if (args != null) {
                dialogX = args.getInt("cx")
                // A "cx" of -1 keeps the laid-out horizontal position.
                if (dialogX != -1) {
                    val horizontalMargin = baseDialog.resources.getDimensionPixelSize(
                        R.dimen.card_view_dialog_margin
                    )
                    val dialogViewX = dialogX - dialogView.width - horizontalMargin
                    dialogView.x = dialogViewX.toFloat()
                }
            }

        }
        layerView.setLayerType(
            View.LAYER_TYPE_HARDWARE, null
        )
        val revealCardView = priorityDialog.findCachedViewById(ViewIds.cardView) as CardView
        // The priority dialog is checked separately before its card gets a layer type or any
        // animation.
        if (!priorityDialog.isAdded) {
            return
        }
        revealCardView.setLayerType(
            View.LAYER_TYPE_HARDWARE, null
        )
        if (DeviceUtils.supportsCircularReveal()) {
            revealCardView.visibility = View.VISIBLE
            revealCardView.setLayerType(
                View.LAYER_TYPE_HARDWARE, null
            )
            revealCardView.visibility = View.VISIBLE
            // The reveal factory receives the card's shorter side and its corner radius. If it
            // returns null, the set below plays only scale and alpha.
            val minDimension = min(revealCardView.width, revealCardView.height).toFloat()
            val isCardView = revealCardView is CardView
            val cornerAnimator: ValueAnimator? = AnimationFactory.createRevealAnimator(
                revealCardView, minDimension,
                if (isCardView) revealCardView.radius else 0.0f, true
            )
            if (isCardView && cornerAnimator != null) {
                cornerAnimator.addUpdateListener(
                    CardRadiusUpdateListener(
                        revealCardView
                    )
                )
            }
            // Scaling around the top-right corner from 0.001 makes the card grow from that corner.
            revealCardView.setPivotX((revealCardView.width.toFloat()))
            revealCardView.setPivotY(0.0f)
            revealCardView.setScaleX(0.001f)
            revealCardView.setScaleY(0.001f)
            val scaleAnimator = ValueAnimator.ofFloat(0.001f, 1.0f)
            scaleAnimator.setInterpolator(AccelerateInterpolator())
            if (scaleAnimator != null) {
                scaleAnimator.addUpdateListener(
                    ScaleUpdateListener(
                        revealCardView
                    )
                )
            }
            // The card becomes visible at alpha 0 and fades in during the scale animation.
            revealCardView.setAlpha(0.0f)
            val alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
            alphaAnimator.setDuration(90L)
            alphaAnimator.setDuration(90L)
            alphaAnimator.addUpdateListener(
                AlphaUpdateListener(
                    revealCardView
                )
            )
            val revealAnimator = AnimatorSet()
            if (cornerAnimator != null) {
                revealAnimator.playTogether(cornerAnimator, scaleAnimator, alphaAnimator)
            } else {
                revealAnimator.playTogether(scaleAnimator, alphaAnimator)
            }
            // The set's duration overrides each child's own duration, so all of them last 180 ms
            // and the 90 ms on the alpha animator does not hold.
            revealAnimator.setDuration(180L)
            revealAnimator.addListener(
                RevealEndListener(
                    revealCardView, priorityDialog,
                    revealCardView, this
                )
            )
            revealAnimator.start()
        } else {
            // This is the path without reveal support: a single 200 ms ObjectAnimator fade on
            // View.ALPHA from 0 to 1.
            revealCardView.setAlpha(0.0f)
            revealCardView.visibility = View.VISIBLE
            val fadeAnimator = ObjectAnimator.ofFloat(revealCardView, View.ALPHA, 0.0f, 1.0f)
            fadeAnimator.setDuration(200L)
            fadeAnimator.addListener(
                RevealFadeEndListener(
                    priorityDialog,
                    revealCardView, this
                )
            )
            fadeAnimator.start()
        }
    }
}
