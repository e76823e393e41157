/*
 * Paints the divider under the rows during the list's onDraw pass, so the rows draw over it; the
 * drawable is loaded once, when the decoration is made.
 */
package com.garmevex.dictate.common.widget.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** Draws the divider drawable below every row but the last, starting inset pixels from the left. */
class DividerItemDecoration(context: Context, @DrawableRes divider: Int, private val inset: Int) :
    RecyclerView.ItemDecoration() {
    private val divider: Drawable? = ContextCompat.getDrawable(context, divider)

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft + inset
        val right = parent.width - parent.paddingRight
        // Stops before the last visible child; with 0 or 1 children the range is empty and nothing
        // is drawn.
        for (index in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(index)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Follows a moving row: bottom 200, margin 4 and translationY 10.7 give a top of 214.
            val top = child.bottom + params.bottomMargin + child.translationY.toInt()
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(canvas)
        }
    }
}
