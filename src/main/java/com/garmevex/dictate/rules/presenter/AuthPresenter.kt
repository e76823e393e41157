package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.Login
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * Logs a user in, then walks the steps the server's answer asks for (EULA, contact e-mail,
 * signature, in that order) before handing the user to the view. The biometric flag of the
 * request comes back to the view as runningTranscription.
 */
class AuthPresenter @Inject constructor(private val authRepository: AuthRepository) {

    interface AuthView {
        fun ready(): Boolean
        fun onUserLoaded(
            user: User, password: String, intercomHMAC: String, isMultiline: Boolean, hasProductsReferral: Boolean,
            productsReferralCodeLength: Int, hasNoEdition: Boolean, runningTranscription: Boolean, isMultiSites: Boolean)
        fun showEulaFragment()
        fun showContactMailFragment()
        fun showSignatureFragment()
        fun showNoUser()
        fun showInvalidField()
        fun showError(errorMessage: ErrorMessage, runningTranscription: Boolean)
        fun notifyWaitingNetwork()
        fun notifyRetry(attempt: Int)
    }

    private enum class Step { EULA, CONTACT_MAIL, SIGNATURE }

    private val handler = Handler(Looper.getMainLooper())
    private var view: AuthView? = null
    private val steps = ArrayDeque<Step>()
    private var login: Login? = null
    private var password: String = ""
    private var biometric: Boolean = false

    fun attachView(view: AuthView) {
        this.view = view
    }

    /**
     * Without a connection the request is tried again, RETRIES times, RETRY_DELAY_MS apart,
     * while the view reports that it waits for the network.
     */
    fun requestAuth(email: String, password: String, client: String, appId: String, biometric: Boolean) {
        this.password = password
        this.biometric = biometric
        thread {
            var attempt = 0
            while (true) {
                try {
                    val login = authRepository.login(email, password, client, appId, biometric)
                    post { view ->
                        if (attempt > 0) view.notifyRetry(0)
                        if (login == null) view.showNoUser() else start(login)
                    }
                    return@thread
                } catch (e: Exception) {
                    val errorMessage = errorMessageOf(e)
                    if (errorMessage.code == 601 && attempt < RETRIES) {
                        attempt++
                        val retry = attempt
                        post { it.notifyWaitingNetwork() }
                        Thread.sleep(RETRY_DELAY_MS)
                        post { it.notifyRetry(retry) }
                        continue
                    }
                    post { view ->
                        if (attempt > 0) view.notifyRetry(0)
                        if (errorMessage.statusCode == 422) view.showInvalidField() else view.showError(errorMessage, biometric)
                    }
                    return@thread
                }
            }
        }
    }

    /** Shows the next step the login asks for; once none is left, the logged-in user. */
    fun goToNextScreen() {
        val view = view?.takeIf { it.ready() } ?: return
        when (steps.removeFirstOrNull()) {
            Step.EULA -> view.showEulaFragment()
            Step.CONTACT_MAIL -> view.showContactMailFragment()
            Step.SIGNATURE -> view.showSignatureFragment()
            null -> login?.let {
                login = null
                view.onUserLoaded(it.user, password, it.intercomHMAC, it.isMultiline, it.hasProductsReferral,
                    it.productsReferralCodeLength, it.hasNoEdition, biometric, it.isMultiSites)
            }
        }
    }

    /** The acceptance goes to the server before the login moves on. */
    fun onEulaAccepted() {
        thread {
            try {
                authRepository.acceptEula()
                post { goToNextScreen() }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                post { it.showError(errorMessage, biometric) }
            }
        }
    }

    /** A rejected EULA cancels the login: the rest of the steps are dropped and the user logged out. */
    fun onEulaRejected() {
        steps.clear()
        login = null
        thread { authRepository.logOut() }
    }

    private fun start(login: Login) {
        this.login = login
        steps.clear()
        if (!login.eulaAccepted) steps.add(Step.EULA)
        if (login.contactEmailRequired) steps.add(Step.CONTACT_MAIL)
        if (login.signatureRequired) steps.add(Step.SIGNATURE)
        goToNextScreen()
    }

    /** Answers the view on the main thread, if it is still there to be answered. */
    private fun post(block: (AuthView) -> Unit) {
        handler.post { view?.takeIf { it.ready() }?.let(block) }
    }

    private companion object {
        const val RETRIES = 3
        const val RETRY_DELAY_MS = 2000L
    }
}
