/*
 * Sees key events before the input method does and reports a released Back key to the listener
 * given to setListener. The event is not consumed here and still goes on to the default handling.
 */
package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that tells its listener when the user dismisses the keyboard with Back.
 */
class KeyboardEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface Listener {
        fun onKeyboardDismissed(editText: KeyboardEditText)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_UP is checked, so one Back press, which sends a down and then an up,
        // notifies the listener once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            listener?.onKeyboardDismissed(this)
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
