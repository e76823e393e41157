/*
 * Sends a signature image to the server on a fresh thread and hands the result to the view on the
 * main thread. The last file passed in is kept, so retry can send it again.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.repository.SignatureRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import java.io.File
import javax.inject.Inject
import kotlin.concurrent.thread

/** Sends the logged-in user's signature image to the server. */
class SignaturePresenter @Inject constructor(private val signatureRepository: SignatureRepository) {

    interface SignatureView {
        fun onSignatureUpdateSaved()
        fun onSignatureUpdateError(errorMessage: ErrorMessage)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: SignatureView? = null
    /**
     * The file of the latest updateSignature call, stored whether or not the send succeeds. It is
     * null until the first call, so retry does nothing before then.
     */
    private var file: File? = null

    fun attachView(view: SignatureView) {
        this.view = view
    }

    fun updateSignature(file: File) {
        this.file = file
        thread {
            try {
                signatureRepository.updateSignature(file)
                // The result goes to whichever view is attached when the posted block runs; with
                // none attached, it is dropped.
                handler.post { view?.onSignatureUpdateSaved() }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post { view?.onSignatureUpdateError(errorMessage) }
            }
        }
    }

    /** Sends the last signature again. */
    fun retry() {
        file?.let { updateSignature(it) }
    }
}
