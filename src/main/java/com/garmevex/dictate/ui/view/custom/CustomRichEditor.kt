package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.util.AttributeSet
import jp.wasabeef.richeditor.RichEditor

/**
 * The rich text editor of one section of the task editor. Its tag holds the row's position; a
 * text-change listener that is a FieldTextChangeListener hears which row changed. The callback
 * hears of the editor when it is set and each time the editor takes focus, so the format buttons
 * act on the section being edited.
 */
class CustomRichEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RichEditor(context, attrs) {

    /** Hears a section's new HTML with the position of its row. */
    interface FieldTextChangeListener {
        fun onFieldTextChange(position: Int, text: String)
    }

    private var customRichEditorCallback: CustomRichEditorCallback? = null

    init {
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) customRichEditorCallback?.onRichEditorCreated(this)
        }
    }

    fun setCustomRichEditorCallback(callback: CustomRichEditorCallback) {
        customRichEditorCallback = callback
        callback.onRichEditorCreated(this)
    }

    override fun setOnTextChangeListener(listener: OnTextChangeListener?) {
        super.setOnTextChangeListener(listener?.let {
            OnTextChangeListener { text ->
                val position = tag as? Int
                if (it is FieldTextChangeListener && position != null) it.onFieldTextChange(position, text)
                else it.onTextChange(text)
            }
        })
    }
}
