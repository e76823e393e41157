/*
 * Positions the task editor card vertically from a "cy" argument, then animates the target
 * dialog's card into view once the container has been laid out. It is a one-shot global layout
 * listener: the first callback made while the dialog is attached unregisters it, reads the
 * arguments and clamps the card's y. It then starts either a reveal, scale and fade set or a plain
 * fade, depending on DeviceUtils.supportsCircularReveal(). RevealEndListener or FadeEndListener is
 * told when the animation ends, and each is passed this listener.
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
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnimationFactory
import com.garmevex.dictate.util.DeviceUtils

class CardRevealLayoutListener(val dialog: TaskEditorDialog,
                               val target: TaskEditorDialog) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        // Layout callbacks can arrive after the fragment is detached, and requireView would throw
        // then, so the callback returns before touching any view.
        if (!dialog.isAdded) {
            return
        }

        val container = dialog.requireView().requireViewById<FrameLayout>(ViewIds.container)

        // The listener is removed before any other work, so later layout passes don't restart the
        // animation, including the pass caused by moving the card.
        container.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // With no arguments the listener is already gone, so the card keeps its laid-out position
        // and is never animated.
        dialog.arguments?.let { arguments ->

            val cy = arguments.getInt("cy") + dialog.resources.getDimensionPixelSize(R.dimen.adapter_dialog_padding)

            // Keep the card inside the container when it would overflow its bottom edge.
            val cardView = dialog.requireView().requireViewById<CardView>(ViewIds.cardView)
            // cy is the argument plus the dialog padding, and adding the card height gives where
            // the card's bottom would land.
            val contentBottom = cy + cardView.height
            val containerBottom = container.height
            if (containerBottom < contentBottom) {
                val margin = dialog.resources.getDimensionPixelSize(R.dimen.card_view_dialog_margin)
                // Example: cy 500, card height 400 and container height 800 give a 100 px
                // overflow; with a 16 px margin, y becomes 500 - 100 - 16 = 384.
                val translationY = contentBottom - containerBottom
                cardView.y = (cy - translationY - margin).toFloat()
            } else {
                cardView.y = cy.toFloat()
            }

            val targetCardView = target.requireView().requireViewById<CardView>(ViewIds.cardView)
            if (target.isAdded) {
                targetCardView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                if (DeviceUtils.supportsCircularReveal()) {
                    targetCardView.visibility = View.VISIBLE
                    targetCardView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    targetCardView.visibility = View.VISIBLE
                    // The reveal ends at the card's shorter side, for example 200 for a 300 x 200
                    // card.
                    val finalRadius = Math.min(targetCardView.width, targetCardView.height).toFloat()
                    val cardAnimator = if (targetCardView is CardView) {
                        // cardAnimator may be null, and the set below then plays only the scale
                        // and alpha animators.
                        AnimationFactory.createRevealAnimator(targetCardView, finalRadius, targetCardView.radius, true)?.apply {
                            addUpdateListener(CardRadiusUpdateListener(targetCardView))
                        }
                    } else AnimationFactory.createRevealAnimator(targetCardView, finalRadius, 0f, true)

                    // The pivot is the top-right corner, so the card grows out of that corner from
                    // near-zero scale.
                    targetCardView.pivotX = targetCardView.width.toFloat()
                    targetCardView.pivotY = 0.0f
                    targetCardView.scaleX = 0.001f
                    targetCardView.scaleY = 0.001f
                    val scaleAnimator = ValueAnimator.ofFloat(0.001f, 1.0f).apply {
                        interpolator = AccelerateInterpolator()
                        addUpdateListener(ScaleUpdateListener(targetCardView))
                    }

                    targetCardView.alpha = 0.0f
                    val alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                        duration = 90L
                        addUpdateListener(AlphaUpdateListener(targetCardView))
                    }
                    AnimatorSet().apply {
                        if (cardAnimator != null) {
                            playTogether(cardAnimator, scaleAnimator, alphaAnimator)
                        } else {
                            playTogether(scaleAnimator, alphaAnimator)
                        }
                        // An AnimatorSet duration applies to every child animator in the set.
                        duration = 180L
                        addListener(RevealEndListener(targetCardView, target, targetCardView, this@CardRevealLayoutListener))
                        start()
                    }
                } else {
                    // Without circular reveal, the card just fades in from alpha 0 over 200 ms.
                    targetCardView.alpha = 0.0f
                    targetCardView.visibility = View.VISIBLE
                    val animator = ObjectAnimator.ofFloat(targetCardView, View.ALPHA, 0.0f, 1.0f).apply {
                        duration = 200L
                        addListener(FadeEndListener(this@CardRevealLayoutListener.target, targetCardView, this@CardRevealLayoutListener))
                    }
                    animator.start()
                }
            }
        }
    }
}
