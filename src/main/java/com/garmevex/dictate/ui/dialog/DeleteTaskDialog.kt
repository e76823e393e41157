package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.garmevex.cappagh.dictate.R

/**
 * Asks to confirm discarding a task (a draft): the "title" and "description" arguments are its
 * texts. Confirming reports 0 under resultKey().
 */
class DeleteTaskDialog : ConfirmationDialog() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<TextView>(R.id.confirmationTitle).text = arguments?.getString("title")
        view.requireViewById<TextView>(R.id.confirmationDescription).text = arguments?.getString("description")
    }

    override fun onConfirm() {
        setResultValue(resultKey(), 0)
    }

    override fun onCancel() {}

    override fun onFadeOutEnd() {
        close()
    }

    companion object {
        fun resultKey(): String = DeleteTaskDialog::class.java.name

        fun newInstance(): DeleteTaskDialog = DeleteTaskDialog()
    }
}
