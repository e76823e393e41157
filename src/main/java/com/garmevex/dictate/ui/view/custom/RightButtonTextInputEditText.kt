/*
 * Makes the field's right-hand drawable act as a button that runs the callback given to
 * setOnRightButtonClick.
 */
package com.garmevex.dictate.ui.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A text field with suggestions whose right-hand drawable is a button.
 */
open class RightButtonTextInputEditText(context: Context, attrs: AttributeSet?) :
    InstantAutoCompleteTextView(context, attrs) {

    private var onRightButtonClick: (() -> Unit)? = null

    fun setOnRightButtonClick(onClick: () -> Unit) {
        onRightButtonClick = onClick
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val button = compoundDrawables[2]
        val onClick = onRightButtonClick
        // Touches in the right padding, from width minus totalPaddingRight on (for example x 352
        // or more when width is 400 and padding 48), are all consumed, and only ACTION_UP runs the
        // callback.
        if (button != null && onClick != null && event.x >= width - totalPaddingRight) {
            if (event.action == MotionEvent.ACTION_UP) {
                onClick()
            }
            return true
        }
        return super.onTouchEvent(event)
    }
}
