/*
 * Shows a centered pair of messages, a warning line and a start line, over a wave image, and can
 * hide itself. showPlaceholder loads both strings from resources and either sets them directly or
 * animates each text change and the wave through TextChangeAnimator and WaveFader. showMessages
 * sets the given strings at once, without any animation.
 */
package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garmevex.cappagh.dictate.R

class PlaceholderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Lazy lookups put off finding the children until first use, because property initializers run
     * before the init block and an eager lookup would happen before inflate adds them.
     */
    private val waveView by lazy { requireViewById<ImageView>(R.id.waves) }
    private val warningTextView by lazy { requireViewById<TextView>(R.id.warningView) }
    private val startTextView by lazy { requireViewById<TextView>(R.id.startViewView) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        inflate(context, R.layout.placeholder_view, this)
    }

    fun showPlaceholder(animate: Boolean, warningTextViewResId: Int, startTextViewResId: Int) {
        visibility = VISIBLE

        val warningText = resources.getString(warningTextViewResId)
        val startText = resources.getString(startTextViewResId)

        // Skips all work, including the wave animation, when both lines already show the requested
        // strings.
        if (warningTextView.text == warningText && startTextView.text == startText) return

        if (animate.not()) {
            warningTextView.text = warningText
            startTextView.text = startText
            return
        }

        animateTextChange(warningTextView, warningText)
        animateTextChange(startTextView, startText)

        fadeOutWave()
    }

    fun showMessages(warningTextViewString: String, startTextViewString: String) {
        visibility = VISIBLE
        warningTextView.text = warningTextViewString
        startTextView.text = startTextViewString
    }

    fun hide() {
        visibility = View.GONE
    }

    /**
     * True when either line holds any non-whitespace text.
     */
    fun hasText(): Boolean = warningTextView.text.isBlank().not() || startTextView.text.isBlank().not()

    private fun fadeOutWave() {
        val animator = WaveFader(this)

        // When the wave alpha is 0, only animate(true) runs; otherwise animate(false) runs first
        // and animate(true) follows in its callback.
        if (waveView.alpha == 0F) {
            animator.animate(true)
        } else {
            animator.animate(false) { animator.animate(true) }
        }
    }

    private fun animateTextChange(view: TextView, text: String) {
        val animator = TextChangeAnimator(view)

        // An empty view gets its text at once; otherwise the new text is set only in the callback
        // of animate(false), just before animate(true).
        if (view.text.isEmpty()) {
            view.text = text
            animator.animate(true)
        } else animator.animate(false) {
            view.text = text
            animator.animate(true)
        }
    }
}
