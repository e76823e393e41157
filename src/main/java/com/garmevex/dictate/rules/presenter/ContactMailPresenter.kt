/*
 * Sends a contact e-mail on a worker thread and posts the result to the main looper. The address
 * is kept so that retry can send it again.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.repository.ContactMailRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/** Saves the logged-in user's contact e-mail on the server. */
class ContactMailPresenter @Inject constructor(private val contactMailRepository: ContactMailRepository) {

    interface ContactMailView {
        fun onUserContactMailSaved()
        fun onUserContactMailUpdateError(errorMessage: ErrorMessage)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: ContactMailView? = null
    /**
     * This is set before the request starts, so a failed request can still be retried. It is null
     * until the first update, and in that case retry does nothing.
     */
    private var mail: String? = null

    fun attachView(view: ContactMailView) {
        this.view = view
    }

    fun updateContactMail(mail: String) {
        this.mail = mail
        thread {
            try {
                contactMailRepository.updateContactMail(mail)
                // The view is read when the post runs, so the most recently attached view gets the
                // answer.
                handler.post { view?.onUserContactMailSaved() }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post { view?.onUserContactMailUpdateError(errorMessage) }
            }
        }
    }

    /** Sends the last contact e-mail again. */
    fun retry() {
        // Each call starts a new thread and a new request.
        mail?.let { updateContactMail(it) }
    }
}
