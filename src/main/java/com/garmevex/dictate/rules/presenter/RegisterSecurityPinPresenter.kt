package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.repository.SecurityPinRepository
import javax.inject.Inject
import kotlin.concurrent.thread

/** Sets or removes the logged-in user's security PIN, which the lock screen then asks for. */
class RegisterSecurityPinPresenter @Inject constructor(private val securityPinRepository: SecurityPinRepository) {

    interface RegisterSecurityPinView {
        fun onSecurityPinUpdated()
        fun ready(): Boolean
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: RegisterSecurityPinView? = null

    fun attachView(view: RegisterSecurityPinView) {
        this.view = view
    }

    fun updateSecurityPin(pin: String) = save { securityPinRepository.updateSecurityPin(pin) }

    fun deleteCurrentSecurityPin() = save { securityPinRepository.deleteSecurityPin() }

    /** The screen only hears of a change that the server took; a failure is logged. */
    private fun save(change: () -> Unit) {
        thread {
            try {
                change()
                handler.post { view?.takeIf { it.ready() }?.onSecurityPinUpdated() }
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }
}
