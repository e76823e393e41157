package com.garmevex.dictate.ui.fragment

import android.animation.ValueAnimator
import com.chaos.view.PinView

/** Gives the PIN field's line each colour of the fade. */
class PinViewUpdateListener(private val pinView: PinView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        pinView.setLineColor(animation.animatedValue as Int)
    }
}
