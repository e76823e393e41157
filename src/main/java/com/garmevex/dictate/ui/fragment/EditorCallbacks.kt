package com.garmevex.dictate.ui.fragment

import com.garmevex.dictate.rules.presenter.TaskEditorPresenter
import com.garmevex.dictate.ui.view.custom.CustomRichEditor
import jp.wasabeef.richeditor.RichEditor

/**
 * Hands the task editor's edited sections to its presenter: each editor row reports its position
 * with its new HTML.
 */
class EditorCallbacks(
    private val presenter: TaskEditorPresenter,
    private val fragment: TaskEditorFragment
) : RichEditor.OnTextChangeListener, CustomRichEditor.FieldTextChangeListener {

    override fun onFieldTextChange(position: Int, text: String) {
        if (fragment.isAdded) presenter.updateField(position, text)
    }

    // An editor that gives no position can't be matched to a section.
    override fun onTextChange(text: String) {}
}
