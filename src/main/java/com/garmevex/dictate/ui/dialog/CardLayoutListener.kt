/*
 * Places and animates the task-draft card once the dialog's container has been laid out for the
 * first time. On that first layout pass it removes itself from the view tree observer and reads
 * the "cy" argument. It puts the card at that height, lifting it when the card would run past the
 * bottom of the container. It then plays either a combined reveal, scale and fade animation or a
 * plain fade, depending on DeviceUtils.supportsCircularReveal(). The end listeners it attaches
 * receive this listener as well as the dialog and card.
 */
package com.garmevex.dictate.ui.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.util.AnimationFactory
import com.garmevex.dictate.util.DeviceUtils

internal class CardLayoutListener(private val outer: TaskDraftDialog, private val dialog: TaskDraftDialog, private val view: View): ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // A fragment that is not added has no view to query, so it returns early without
        // unregistering and will run again on the next layout pass.
        if (outer.isAdded) {
            outer.requireView().requireViewById<FrameLayout>(R.id.container).viewTreeObserver.removeOnGlobalLayoutListener(this)
        } else {
            return
        }
        val args = outer.arguments
        if (args != null) {
            // The anchor is the "cy" argument shifted down by the dialog padding.
            val cy = args.getInt("cy") + outer.resources
                .getDimensionPixelSize(R.dimen.adapter_dialog_padding)
            val overallHeight = cy + outer.requireView().requireViewById<CardView>(R.id.cardView).height
            val existingHeight = outer.requireView().requireViewById<FrameLayout>(R.id.container).height
            //Move the CardView to ensure that it does not lie off the screen
            if (existingHeight < overallHeight) {
                val extraMargin = outer.resources.getDimensionPixelSize(R.dimen.card_view_dialog_margin)
                // Lifts the card by its overflow plus a margin; for example, with cy 316, card
                // height 500, container height 700 and margin 8, overall is 816, the overflow is
                // 116 and y becomes 316 - 116 - 8 = 192.
                outer.requireView().requireViewById<CardView>(R.id.cardView).y = (cy - (overallHeight - existingHeight)
                        - extraMargin).toFloat()
            } else {
                outer.requireView().requireViewById<CardView>(R.id.cardView).y = cy.toFloat()
            }

            //Use a hardware layer on the parent while animating
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // In the shown caller, outer and dialog are the same fragment instance, so this is the
            // card that was just positioned.
            val cardView = dialog.requireView().requireViewById<CardView>(R.id.cardView)
            if (dialog.isAdded) {
                cardView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                //Turn on the CardView's alpha (visibility) and reveal animation
                if (DeviceUtils.supportsCircularReveal()) {
                    cardView.visibility = View.VISIBLE
                    cardView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    cardView.visibility = View.VISIBLE
                    // The smaller of the card's width and height, together with its corner radius,
                    // is passed to the reveal animator.
                    val max = Math.min(cardView.width, cardView.height)
                    val anim: ValueAnimator? = AnimationFactory.createRevealAnimator(
                        cardView,
                        max.toFloat(),
                        cardView.radius,
                        true
                    )
                    // The factory may return null, and the radius listener is attached only when
                    // an animator exists.
                    if (cardView is CardView && anim != null) {
                        anim.addUpdateListener(CardRadiusUpdateListener(cardView))
                    }

                    //Create the scaling animation
                    cardView.pivotX = cardView.width.toFloat() //We want our scaling to source from the top-right corner.
                    cardView.pivotY = 0f
                    // The card starts almost invisibly small, and the scale listener grows it back
                    // to full size.
                    cardView.scaleX = 0.001f
                    cardView.scaleY = 0.001f
                    val animScale = ValueAnimator.ofFloat(.001f, 1f)
                    animScale.interpolator = AccelerateInterpolator()
                    if (animScale != null) {
                        animScale.addUpdateListener(ScaleUpdateListener(cardView))
                    }

                    //Create the visibility/alpha animation
                    cardView.alpha = 0f
                    val animAlpha = ValueAnimator.ofFloat(0f, 1f)
                    animAlpha.duration = 90
                    animAlpha.duration = 90
                    animAlpha.addUpdateListener(AlphaUpdateListener(cardView))

                    //Animate Radius, Scale, and Alpha together
                    val animSet = AnimatorSet()
                    // Without a reveal animator, the set plays only the scale and the fade.
                    if (anim != null) {
                        animSet.playTogether(anim, animScale, animAlpha)
                    } else {
                        animSet.playTogether(animScale, animAlpha)
                    }
                    // AnimatorSet.setDuration applies to every child animator, so all three run
                    // for 180 ms, including animAlpha despite its own 90 ms.
                    animSet.duration = 180
                    // The card goes in twice, alongside the dialog and this listener.
                    animSet.addListener(
                        RevealEndListener(
                            cardView,
                            dialog,
                            cardView,
                            this
                        )
                    )
                    animSet.start()
                } else {
                    //Fade the card in from fully transparent
                    cardView.alpha = 0f
                    cardView.visibility = View.VISIBLE
                    // This fallback is a 200 ms fade from fully transparent to fully opaque, used
                    // when circular reveal is not supported.
                    val animator = ObjectAnimator.ofFloat(cardView, View.ALPHA, 0f, 1f)
                    animator.duration = 200
                    animator.addListener(AlphaEndListener(dialog, cardView, this))
                    animator.start()
                }
            }
        }
    }
}
