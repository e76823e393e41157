/*
 * Attaches end callbacks to platform and compat view property animators. The lambda versions wrap
 * onEnd in a listener adapter that removes itself before running onEnd.
 */
package com.garmevex.dictate.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.core.view.ViewPropertyAnimatorListenerAdapter

/** End listeners for view animations. */
object AnimationHelper {
    /** Runs onEnd when the animation ends. */
    fun addListener(animator: ViewPropertyAnimator, onEnd: () -> Unit) {
        animator.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A ViewPropertyAnimator keeps its listener for later animations of the same view,
                // so clearing it first stops onEnd from running again when the view is next
                // animated.
                animator.setListener(null)
                onEnd()
            }
        })
    }

    fun setAnimationListener(animator: ViewPropertyAnimatorCompat, listener: ViewPropertyAnimatorListener) {
        animator.setListener(listener)
    }

    /** Runs onEnd when the animation ends. */
    fun setListener(animator: ViewPropertyAnimatorCompat, onEnd: () -> Unit) {
        animator.setListener(object : ViewPropertyAnimatorListenerAdapter() {
            override fun onAnimationEnd(view: android.view.View) {
                animator.setListener(null)
                onEnd()
            }
        })
    }
}
