package com.garmevex.dictate.core.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator

/** Runs onEnd when the animation ends and onCancel when it is cancelled. */
fun ViewPropertyAnimator.withListeners(onEnd: () -> Unit = {}, onCancel: () -> Unit = {}): ViewPropertyAnimator =
    setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            setListener(null)
            onEnd()
        }

        override fun onAnimationCancel(animation: Animator) {
            onCancel()
        }
    })
