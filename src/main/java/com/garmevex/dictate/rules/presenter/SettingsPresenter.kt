package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.SettingsRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The logged-in user's settings: loaded from the server (with the device reported there),
 * toggled there, and the logout.
 */
class SettingsPresenter @Inject constructor(private val settingsRepository: SettingsRepository) {

    interface SettingsView {
        fun systemVersion(): String
        fun estimateAppFileSize(): Long
        fun getAppInfo(): Pair<String, String>
        fun ready(): Boolean
        fun pushToken(): String
        fun showLoading()
        fun showSyncError()
        fun showSettings()
        fun showUserLoadError()
        fun showInvalidToken()
        fun showUserLogout()
        fun showUserLogoutError(errorMessage: ErrorMessage)
        fun showUpdateDone()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: SettingsView? = null

    /** The user the settings list shows: the stored one until the server answers. */
    var user: User? = null
        private set

    fun attachView(view: SettingsView) {
        this.view = view
    }

    /**
     * Shows the settings the server returns for the stored user, or the stored ones when the
     * server can't be reached. forceFetch is a pull-to-refresh: the list stays while the server is
     * asked.
     */
    fun loadSettings(forceFetch: Boolean) {
        val view = view ?: return
        user = settingsRepository.loadLocalUser()
        if (user == null) {
            view.showUserLoadError()
            return
        }
        if (!forceFetch) {
            view.showLoading()
        }
        val pushToken = view.pushToken()
        val systemVersion = view.systemVersion()
        val appFileSize = view.estimateAppFileSize()
        val appInfo = view.getAppInfo()
        thread {
            try {
                val fetched = settingsRepository.fetchUser()
                post {
                    user = fetched
                    it.showSettings()
                }
                settingsRepository.syncDevice(pushToken, systemVersion, appFileSize, appInfo)
            } catch (e: Exception) {
                onError(errorMessageOf(e)) {
                    it.showSyncError()
                    it.showSettings()
                }
            }
        }
    }

    fun toggleReceiveNotifications() {
        val enabled = user?.userSettings?.notifyPendingApproval ?: return
        update { settingsRepository.updateReceiveNotifications(!enabled) }
    }

    fun toggleConfirmUpload() {
        val enabled = user?.confirmUploadEnabled ?: return
        update { settingsRepository.updateConfirmUpload(!enabled) }
    }

    /** Sends the default priority the user picked (1-based), with the app and device that asks. */
    fun updatePriority(priority: Int, deviceName: String) {
        val view = view ?: return
        val appInfo = view.getAppInfo()
        val pushToken = view.pushToken()
        val osVersion = view.systemVersion()
        update { settingsRepository.updatePriority(priority, appInfo.first, appInfo.second, deviceName, pushToken, osVersion) }
    }

    /** Shows the user as stored on this device, where a picker card keeps the user's choice. */
    fun showStoredUser() {
        val stored = settingsRepository.loadLocalUser() ?: return
        post {
            user = stored
            it.showUpdateDone()
        }
    }

    /** Tells the server, then forgets the user's token on this device. */
    fun logOutUser() {
        val pushToken = view?.pushToken() ?: return
        thread {
            try {
                settingsRepository.logOut(pushToken)
                post {
                    user = null
                    it.showUserLogout()
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                onError(errorMessage) { it.showUserLogoutError(errorMessage) }
            }
        }
    }

    fun destroy() {
        view = null
    }

    /** A refused change leaves the list as the stored user has it. */
    private fun update(change: () -> User) {
        thread {
            try {
                val updated = change()
                post {
                    user = updated
                    it.showUpdateDone()
                }
            } catch (e: Exception) {
                onError(errorMessageOf(e)) { it.showUpdateDone() }
            }
        }
    }

    private fun onError(errorMessage: ErrorMessage, otherwise: (SettingsView) -> Unit) {
        post { if (errorMessage.statusCode == 401) it.showInvalidToken() else otherwise(it) }
    }

    private fun post(block: (SettingsView) -> Unit) {
        handler.post { view?.takeIf { it.ready() }?.let(block) }
    }
}
