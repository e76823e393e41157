package com.garmevex.dictate.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.chaos.view.PinView
import kotlin.jvm.internal.Ref

/**
 * Ends one PIN field's fade to errorColor: the field gets its startColor back and takes input
 * again. remaining counts the fields still fading; the last one to end runs onFinished.
 */
class PinColorFadeListener(
    private val startColor: Int,
    private val pinView: PinView,
    @Suppress("UNUSED_PARAMETER") errorColor: Int,
    private val remaining: Ref.IntRef,
    private val onFinished: () -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        pinView.setLineColor(startColor)
        pinView.isEnabled = true
        pinView.isFocusable = true
        pinView.isFocusableInTouchMode = true
        remaining.element--
        if (remaining.element == 0) {
            onFinished()
        }
    }
}
