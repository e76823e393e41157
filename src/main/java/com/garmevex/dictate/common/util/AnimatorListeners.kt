/*
 * Turns a plain function into the compat animator's end listener and returns the animator, so
 * calls can still be chained.
 */
package com.garmevex.dictate.common.util

import android.view.View
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListenerAdapter

/** Runs onEnd when the animation ends. */
fun ViewPropertyAnimatorCompat.setListener(onEnd: () -> Unit): ViewPropertyAnimatorCompat =
    setListener(object : ViewPropertyAnimatorListenerAdapter() {
        override fun onAnimationEnd(view: View) {
            // Removed first, so later animations run through this animator don't call onEnd again.
            setListener(null)
            onEnd()
        }
    })
