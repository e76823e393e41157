package com.garmevex.dictate.ui.view.custom

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garmevex.cappagh.dictate.R

/*
 * The fades of PlaceholderView: animate(false) fades a view out, animate(true) in; onEnd runs when
 * the fade ends.
 */

private fun View.fade(show: Boolean, onEnd: (() -> Unit)?) {
    animate().alpha(if (show) 1f else 0f).setDuration(FADE_MS).withEndAction { onEnd?.invoke() }.start()
}

private const val FADE_MS = 200L

/** Fades the placeholder's waves. */
class WaveFader(placeholderView: PlaceholderView) {
    private val waveView: ImageView = placeholderView.requireViewById(R.id.waves)

    fun animate(show: Boolean, onEnd: (() -> Unit)? = null) = waveView.fade(show, onEnd)
}

/** Fades one of the placeholder's texts, so a new text replaces the old one smoothly. */
class TextChangeAnimator(private val view: TextView) {
    fun animate(show: Boolean, onEnd: (() -> Unit)? = null) = view.fade(show, onEnd)
}
