/*
 * Lets the user write or edit a task note of up to 16384 characters and returns the text through
 * navigation. onCreate reads the arguments that choose the button label and prefill the field.
 * onViewCreated then builds the views and opens the keyboard after 250 ms. Saving puts the text
 * into the previous back-stack entry's SavedStateHandle, and the toolbar back arrow closes without
 * a result; both hide the keyboard first.
 */
package com.garmevex.dictate.ui.dialog

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.util.view.placeCursorAtEnd
import kotlinx.android.synthetic.main.dialog_add_task_note.*

class AddTaskNoteDialog : BaseDialog() {
    // Set from the "fromRecorder" argument. It makes the button read save when true and send when
    // false.
    private var fromRecorder = false
    // Defaults to "" when the key is absent from the arguments, and stays null only when the
    // dialog has no arguments bundle.
    private var oldNote:String? = null

    companion object {
        private val TAG: String = AddTaskNoteDialog::class.java.name

        fun tag() = TAG
        /**
         * The result key equals the tag, so callers observe the SavedStateHandle under the same
         * name the dialog writes.
         */
        fun resultKey(): String = TAG
        fun newInstance() = AddTaskNoteDialog()
    }

    override fun getLayoutId() = R.layout.dialog_add_task_note

    override fun usesTransparentStatus(): Boolean = false

    private fun setupViews() {
        setupToolbar()
        saveButton.apply {
            setText(
                if(fromRecorder) R.string.save
                else R.string.send
            )
            setOnClickListener {
                hideSoftInput()
                finishWithResult(ok = true)
            }
        }
        taskNotesEditText.apply {
            // Using += appends to any filters already set on the view instead of replacing them.
            filters += InputFilter.LengthFilter(16384)
            val saveNote = oldNote
            // A saved note longer than the limit is not loaded at all, which leaves the field
            // empty instead of holding a cut-down copy.
            if(saveNote!=null && saveNote.length <= 16384) {
                setText(saveNote)
                placeCursorAtEnd()
            }
        }
    }

    private fun setupToolbar() {
        toolbarTitle.text = resources.getString(R.string.add_note)
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
        toolbar.setNavigationOnClickListener {
            hideSoftInput()
            finishWithResult(ok = false)
        }
    }

    private fun readArguments() {
        arguments?.apply {
            fromRecorder = getBoolean("fromRecorder")
            oldNote = getString("oldNote","")
        }
    }

    private fun showKeyboardDelayed() {
        try {
            // The try/catch covers only posting the callback. Exceptions thrown inside it occur
            // later, outside this block.
            Handler().postDelayed({
                // The dialog may be removed during the delay, and then the view is gone, so focus
                // and keyboard are skipped.
                if (isAdded) {
                    taskNotesEditText.requestFocus()
                    (context?.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager?)?.showSoftInput(
                        taskNotesEditText,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                }
            }, 250)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    private fun hideSoftInput() {
        // The view checks keep this harmless when it is called after the view is destroyed or
        // while the field is hidden.
        if (isAdded && taskNotesEditText != null &&
            taskNotesEditText.visibility == View.VISIBLE) {
            val imm: InputMethodManager =
                context?.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as? InputMethodManager ?: return
            imm.hideSoftInputFromWindow(taskNotesEditText.windowToken, 0)
        }
    }

    // On ok, the text goes to the previous back-stack entry's SavedStateHandle under TAG and the
    // dialog closes (unless its observer closed it). On cancel, navigator dismisses the dialog.
    private fun finishWithResult(ok: Boolean) {
        // findNavController throws on a detached fragment, so both result paths are skipped unless
        // the dialog is added.
        if (!isAdded) return
        if (ok) {
            findNavController().previousBackStackEntry?.savedStateHandle?.set(
                TAG,
                taskNotesEditText.text.toString()
            )
            DialogHelper.dismissDialog(this, TAG)
        } else {
            navigator.dismiss()
        }
    }

    // The duration is ignored and the dialog closes immediately.
    override fun dismissCard(duration: Long) {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupViews reads fromRecorder and oldNote, so the arguments must be read here before
        // onViewCreated runs.
        readArguments()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        showKeyboardDelayed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
