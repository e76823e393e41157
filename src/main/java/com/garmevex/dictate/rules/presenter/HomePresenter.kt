package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.HomeRepository
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.repository.SecurityPinRepository
import com.garmevex.dictate.rules.domain.repository.SettingsRepository
import com.garmevex.dictate.rules.domain.repository.getTaskQueueUserId
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import com.garmevex.dictate.rules.helper.HomeViewState
import com.garmevex.dictate.util.FileDirectories
import io.realm.Realm
import javax.inject.Inject
import kotlin.concurrent.thread
import com.garmevex.dictate.rules.domain.repository.matchSecurityPin as storedPinMatches

/**
 * The home screen's logic: the sync of the logged-in user's settings, device and tasks with the
 * server, the security PIN, and the state of uploads and playback the home screen follows.
 */
class HomePresenter @Inject constructor(
    private val homeRepository: HomeRepository,
    private val settingsRepository: SettingsRepository,
    private val queueRepository: QueueRepository,
    private val securityPinRepository: SecurityPinRepository,
    private val authRepository: AuthRepository
) {

    interface HomeView {
        fun ready(): Boolean
        fun notifySynchronizing()
        fun notifyAuthorTasksSynchronized()
        fun notifySyncUserSettingsRetry(retryCount: Int)
        fun notifySyncUserSettingsWaitingNetwork()
        fun notifyAuthorTasksSyncError(errorMessage: ErrorMessage)
        fun notifyCrashlyticsUserSignUp(user: User)
        fun notifyCrashlyticsNoValidUserFound()
        fun notifyTasksToDelete(taskIds: Array<Int>)
        fun notifyTasksToBackup(taskIds: Array<Int>)
        fun notifyUserSettingsChanged(homeViewState: HomeViewState)
        fun notifyUserSettingsSynchronized(homeViewState: HomeViewState)
        fun notifyOldApp()
        fun onInvalidToken()
        fun showNoUserFound(deletedPIN: Boolean, excessPINAttempts: Boolean)
        fun pendentTaskFound(uuid: String)
        fun uploadErrorTasksFound(uuidList: List<String>)
        fun removeInvalidPendentTasks(list: List<String>)
        fun systemVersion(): String
        fun getAppInfo(): Pair<String, String>
        fun estimateAppFileSize(): Long
        fun onRootDevice(): Boolean
        fun onStartApp(): Boolean
        fun reloadQueue() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: HomeView? = null
    private var settingsSynchronized = false
    /** The push token of a sync asked for while another ran; it runs once that one is over. */
    private var pendingSync: String? = null

    /** True from the start of a sync until its result reaches the view. */
    var syncing: Boolean = false
        private set

    /** The task the playback service plays, -1 for none. */
    var taskIdPlaying: Int = -1
        private set

    /** The logged-in user, or null when nobody is logged in. */
    val user: User?
        get() {
            val realm = Realm.getDefaultInstance()
            val user = realm.loadValidUser()
            realm.close()
            return user
        }

    fun attachView(view: HomeView) {
        this.view = view
    }

    fun destroy() {
        view = null
    }

    /**
     * Syncs the logged-in user's settings, this device (with its push token, validation status and
     * root flag) and the tasks with the server. Without a connection the settings are asked for
     * again, RETRIES times, RETRY_DELAY_MS apart, while the view reports that it waits for the
     * network. With nobody logged in the view shows the logged-out state.
     */
    fun sync(firebaseToken: String) {
        val view = view?.takeIf { it.ready() } ?: return
        if (syncing) {
            pendingSync = firebaseToken
            return
        }
        val userId = user?.id ?: run {
            view.notifyCrashlyticsNoValidUserFound()
            view.showNoUserFound(false, false)
            return
        }
        syncing = true
        view.notifySynchronizing()
        val starting = view.onStartApp()
        val systemVersion = view.systemVersion()
        val appInfo = view.getAppInfo()
        val appFileSize = view.estimateAppFileSize()
        val rooted = view.onRootDevice()
        thread {
            try {
                val user = fetchUser()
                if (firebaseToken.isNotEmpty()) {
                    settingsRepository.syncDevice(firebaseToken, systemVersion, appFileSize, appInfo, rooted)
                }
                val answer = homeRepository.syncDeviceTasks(userId)
                queueRepository.syncTasks()
                val realm = Realm.getDefaultInstance()
                val approvalCount = queueRepository.approvalTasks(realm).size
                realm.close()
                val settings = user.userSettings
                val state = HomeViewState(
                    securityPinLength = user.securityPin?.length ?: 0,
                    email = user.email,
                    monitoring = answer.monitoring,
                    draftEnabled = settings?.draftEnabled ?: false,
                    approvalEnabled = settings?.approvalEnabled ?: false,
                    approvalCount = approvalCount
                )
                val failedUploads = homeRepository.failedUploads(userId)
                val pendentRecording = if (starting) homeRepository.pendentRecording(userId) else null
                finish { view ->
                    view.notifyCrashlyticsUserSignUp(user)
                    if (settingsSynchronized) view.notifyUserSettingsChanged(state) else view.notifyUserSettingsSynchronized(state)
                    settingsSynchronized = true
                    view.notifyTasksToDelete(answer.tasksToDelete.toTypedArray())
                    view.notifyTasksToBackup(answer.tasksToBackup.toTypedArray())
                    if (failedUploads.isNotEmpty()) view.uploadErrorTasksFound(failedUploads)
                    pendentRecording?.let { view.pendentTaskFound(it) }
                    view.notifyAuthorTasksSynchronized()
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                finish { view ->
                    if (errorMessage.statusCode == 401) view.onInvalidToken() else view.notifyAuthorTasksSyncError(errorMessage)
                }
            }
        }
    }

    private fun fetchUser(): User {
        var attempt = 0
        while (true) {
            try {
                return settingsRepository.fetchUser().also {
                    if (attempt > 0) post { view -> view.notifySyncUserSettingsRetry(0) }
                }
            } catch (e: Exception) {
                if (errorMessageOf(e).code != 601 || attempt == RETRIES) throw e
                attempt++
                val retry = attempt
                post { it.notifySyncUserSettingsWaitingNetwork() }
                Thread.sleep(RETRY_DELAY_MS)
                post { it.notifySyncUserSettingsRetry(retry) }
            }
        }
    }

    /** Ends the running sync with block, then runs the one asked for meanwhile. */
    private fun finish(block: (HomeView) -> Unit) {
        handler.post {
            syncing = false
            view?.takeIf { it.ready() }?.let(block)
            pendingSync?.let {
                pendingSync = null
                sync(it)
            }
        }
    }

    /** Whether pin is the logged-in user's security PIN. */
    fun matchSecurityPin(pin: String): Boolean = storedPinMatches(pin)

    /**
     * Removes the user's security PIN, on the server and the device; with logout the user is logged
     * out too and the view shows the logged-out state. userRequested is handed on unchanged.
     */
    fun removeSecurityPin(logout: Boolean, userRequested: Boolean) {
        thread {
            try {
                securityPinRepository.deleteSecurityPin()
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
            if (logout) {
                try {
                    settingsRepository.logOut("")
                } catch (e: Exception) {
                    // The server could not be told; the device forgets the login anyway.
                    authRepository.logOut()
                }
                post { it.showNoUserFound(true, userRequested) }
            }
        }
    }

    /** The ids of the users stored on this device. */
    fun usersIdOnDatabase(): List<Int> = homeRepository.usersIdOnDatabase()

    /**
     * The upload service reports the dictations it is working on. Those the device still marks as
     * uploading that it is not working on are handed back to it when needsInvalidate asks so.
     */
    fun checkInvalidUpload(fileDirectories: FileDirectories, uploading: List<String>, needsInvalidate: Boolean) {
        val userId = user?.id ?: return
        if (!needsInvalidate) return
        val stuck = homeRepository.stuckUploads(userId, uploading, fileDirectories.masterFileDir)
        if (stuck.isNotEmpty()) view?.removeInvalidPendentTasks(stuck)
    }

    /** The task the playback service now plays (-1 for none): the queue redraws its rows with their stored state. */
    fun updateTaskIdPlaying(taskId: Int) {
        taskIdPlaying = taskId
        post { it.reloadQueue() }
    }

    /** The dictations handed over for sending whose layers are being mixed (not uploading yet). */
    fun tasksMixing(): List<String> {
        val userId = user?.id ?: return emptyList()
        val realm = Realm.getDefaultInstance()
        val uuids = realm.getTaskQueueUserId(userId)
            .filter { it.uploadStatus == UploadStatus.READY_TO_UPLOAD.value }
            .map(TaskQueue::uuid)
        realm.close()
        return uuids
    }

    /** Answers the view on the main thread, if it is still there to be answered. */
    private fun post(block: (HomeView) -> Unit) {
        handler.post { view?.takeIf { it.ready() }?.let(block) }
    }

    private companion object {
        const val RETRIES = 3
        const val RETRY_DELAY_MS = 2000L
    }
}
