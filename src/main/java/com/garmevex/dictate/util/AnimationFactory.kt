package com.garmevex.dictate.util

import android.animation.ValueAnimator
import android.view.View

object AnimationFactory {
    /**
     * The corner radius of a revealed card, from startRadius (its smaller side, so it starts
     * round) to endRadius (its own radius); reveal false runs it backwards. Null where reveals are
     * not run.
     */
    fun createRevealAnimator(view: View?, startRadius: Float, endRadius: Float, reveal: Boolean): ValueAnimator? {
        if (!DeviceUtils.supportsCircularReveal()) return null
        return if (reveal) ValueAnimator.ofFloat(startRadius, endRadius) else ValueAnimator.ofFloat(endRadius, startRadius)
    }
}
