package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.repository.PushTokenRepository
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * Registers this device's new push token on the server for the logged-in user. With nobody logged
 * in nothing is sent; a failed request is only logged.
 */
class FirebaseInstanceIdPresenter @Inject constructor(private val pushTokenRepository: PushTokenRepository) {

    interface FirebaseIdView {
        fun updated()
        fun showNoUserFound()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: FirebaseIdView? = null

    fun setView(view: FirebaseIdView?) {
        this.view = view
    }

    /** Drops the answers of the requests still running. */
    fun invalidate() {
        handler.removeCallbacksAndMessages(null)
        view = null
    }

    fun update(packageName: String, firebaseToken: String, deviceId: String, sdkVersion: String) {
        val userToken = pushTokenRepository.loadUserToken()
        if (userToken == null) {
            view?.showNoUserFound()
            return
        }
        thread {
            try {
                pushTokenRepository.registerPushToken(userToken, packageName, firebaseToken, deviceId, sdkVersion)
                handler.post { view?.updated() }
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }
}
