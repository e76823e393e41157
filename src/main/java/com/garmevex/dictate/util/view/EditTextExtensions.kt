package com.garmevex.dictate.util.view

import android.widget.EditText

/** Puts the cursor after the last character. */
fun EditText.placeCursorAtEnd() {
    setSelection(text.length)
}
