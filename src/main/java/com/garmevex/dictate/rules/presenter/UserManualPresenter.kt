package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.UserManual
import com.garmevex.dictate.rules.domain.repository.UserManualRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import java.io.File
import javax.inject.Inject
import kotlin.concurrent.thread

/** The user manuals the server offers, and the download of one manual's PDF file. */
class UserManualPresenter @Inject constructor(private val userManualRepository: UserManualRepository) {

    interface UserManualView {
        fun onDownloadStarted(userManual: UserManual)
        fun onDownloadUserManualCompleted(userManual: UserManual)
        fun onDownloadUserManualError(errorMessage: ErrorMessage)
        fun showUserManuals(userManuals: List<UserManual>)
        fun showInvalidToken()
        fun ready(): Boolean
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: UserManualView? = null

    fun attachView(view: UserManualView) {
        this.view = view
    }

    fun onDestroy() {
        view = null
    }

    /**
     * The list is asked of the server every time, pull-to-refresh (forceFetch) or not; a list that
     * can't be had shows empty.
     */
    fun loadUserManuals(forceFetch: Boolean) {
        thread {
            try {
                val userManuals = userManualRepository.loadUserManuals()
                post { it.showUserManuals(userManuals) }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                post { if (errorMessage.statusCode == 401) it.showInvalidToken() else it.showUserManuals(emptyList()) }
            }
        }
    }

    /** Downloads the manual's PDF file into dir, under the manual's file name. */
    fun startUserManualDownload(userManual: UserManual, dir: File) {
        view?.onDownloadStarted(userManual)
        thread {
            try {
                userManualRepository.download(userManual, dir)
                post { it.onDownloadUserManualCompleted(userManual) }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                post { if (errorMessage.statusCode == 401) it.showInvalidToken() else it.onDownloadUserManualError(errorMessage) }
            }
        }
    }

    private fun post(block: (UserManualView) -> Unit) {
        handler.post { view?.takeIf { it.ready() }?.let(block) }
    }
}
