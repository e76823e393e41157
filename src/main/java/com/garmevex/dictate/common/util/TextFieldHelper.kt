package com.garmevex.dictate.common.util

import com.google.android.material.textfield.TextInputLayout

/** Reads and writes the text of a TextInputLayout's field. */
object TextFieldHelper {
    fun getText(layout: TextInputLayout): String? = layout.editText?.text?.toString()

    fun setText(layout: TextInputLayout, text: String) {
        layout.editText?.setText(text)
    }

    fun setSelection(layout: TextInputLayout, index: Int) {
        layout.editText?.setSelection(index)
    }

    /** After text filled in by the code: the cursor goes after its length characters. */
    fun setLengthCounter(layout: TextInputLayout, length: Int) {
        layout.editText?.setSelection(length)
    }
}
