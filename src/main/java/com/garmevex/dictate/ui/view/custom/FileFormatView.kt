package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The badge of an attachment's file format: the format's name on the format's colour. While the
 * file uploads the name is hidden, and a spinner put over the badge takes its place.
 */
class FileFormatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val formatView = TextView(context).also {
        it.gravity = Gravity.CENTER
        it.setTextColor(Color.WHITE)
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setFileFormat(format: String, color: Int) {
        formatView.text = format.uppercase()
        setBackgroundColor(color)
    }

    fun showUploading() {
        formatView.visibility = View.INVISIBLE
    }

    fun hideUploading() {
        formatView.visibility = View.VISIBLE
    }
}
