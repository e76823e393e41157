package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.garmevex.cappagh.dictate.R

/**
 * Asks to confirm deleting the dictation open in the recorder: the "title" and "description"
 * arguments are its texts. Confirming reports true under resultKey().
 */
class DeleteRecordingDialog : ConfirmationDialog() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<TextView>(R.id.confirmationTitle).text = arguments?.getString("title")
        view.requireViewById<TextView>(R.id.confirmationDescription).text = arguments?.getString("description")
    }

    override fun onConfirm() {
        setResultValue(resultKey(), true)
    }

    override fun onCancel() {}

    override fun onFadeOutEnd() {
        close()
    }

    companion object {
        fun resultKey(): String = DeleteRecordingDialog::class.java.name
    }
}
