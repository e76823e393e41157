package com.garmevex.dictate.ui.view.custom

/**
 * Told when a rich text editor row has been created, so the format buttons can drive it.
 */
interface CustomRichEditorCallback {

    fun onRichEditorCreated(customRichEditor: CustomRichEditor)
}
