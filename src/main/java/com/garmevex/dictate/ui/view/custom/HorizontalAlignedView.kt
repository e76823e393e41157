/*
 * Lays out icons in one horizontal line, centred vertically; setIcons replaces the whole row on
 * each call, so passing no icons leaves it empty.
 */
package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** A row of small icons (a task's notes and attachments), side by side. */
class HorizontalAlignedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setIcons(vararg icons: IconSpan) {
        clearIcons()
        // The base side is 16 dp in pixels: at density 2 with sizeMultiplier 1.5, side is 32 × 1.5
        // = 48 px, and toInt drops any fraction.
        val size = 16 * resources.displayMetrics.density
        icons.forEach { icon ->
            val side = (size * icon.sizeMultiplier).toInt()
            addView(ImageView(context).apply { setImageResource(icon.res) }, LayoutParams(side, side))
        }
    }

    fun clearIcons() {
        removeAllViews()
    }
}
