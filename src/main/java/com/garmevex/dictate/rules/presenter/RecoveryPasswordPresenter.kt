package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.repository.RecoveryPasswordRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/** Asks the server to send a password-recovery e-mail. */
class RecoveryPasswordPresenter @Inject constructor(private val recoveryPasswordRepository: RecoveryPasswordRepository) {

    interface RecoveryPasswordView {
        fun ready(): Boolean
        fun showError(errorMessage: ErrorMessage)
        fun showRecoverySent(email: String?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: RecoveryPasswordView? = null

    fun attachView(view: RecoveryPasswordView) {
        this.view = view
    }

    /**
     * The view gets the server's message (the login screen shows it as a dialog title), or the
     * address when the server sent none.
     */
    fun recoveryUser(email: String) {
        thread {
            try {
                val message = recoveryPasswordRepository.recoveryUser(email)
                post { it.showRecoverySent(message.ifBlank { email }) }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                post { it.showError(errorMessage) }
            }
        }
    }

    private fun post(block: (RecoveryPasswordView) -> Unit) {
        handler.post { view?.takeIf { it.ready() }?.let(block) }
    }
}
