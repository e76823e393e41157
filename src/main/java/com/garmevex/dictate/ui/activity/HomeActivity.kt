/*
 * Runs the home screen: it injects its presenter and dialog router from a Dagger component built
 * on the application's components, attaches itself as the presenter's view, and turns presenter
 * callbacks into snackbars, login and lock-screen changes, and intents for the playback, upload,
 * backup, delete and recorder services. One BroadcastReceiver handles local broadcasts from the
 * playback and upload services. The playback filter is registered after each successful
 * certificate sync, the upload filter after a task sync, and onPause removes both. The PIN lock is
 * armed in onPause, reloaded in onResume and shown or cleared by the settings callbacks.
 * onStarting and userInteracted survive recreation through the saved-state bundle.
 */
package com.garmevex.dictate.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.chaos.view.PinView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.firebase.perf.FirebasePerformance
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.tproApplication
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.common.util.AppVersionCheck
import com.garmevex.dictate.common.util.DeviceValidationCallbacks
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.util.KeyboardUtils
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.di.component.DaggerHomeComponent
import com.garmevex.dictate.di.component.HomeComponent
import com.garmevex.dictate.di.module.LocalStorageModule
import com.garmevex.dictate.di.module.PresenterModule
import com.garmevex.dictate.di.module.StorageModule
import com.garmevex.dictate.device.DeviceInfo
import com.garmevex.dictate.permission.AppUpdateChecker
import com.garmevex.dictate.certificate.syncCertificateAsync
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.DeviceStatus
import com.garmevex.dictate.rules.domain.request.DeviceStatusSingleton
import com.garmevex.dictate.rules.helper.HomeViewState
import com.garmevex.dictate.rules.helper.NetworkStateReceiverListener
import com.garmevex.dictate.rules.presenter.HomePresenter
import com.garmevex.dictate.service.audio.PlaybackService
import com.garmevex.dictate.service.backup.BackupTaskService
import com.garmevex.dictate.service.intercom.HmacManager
import com.garmevex.dictate.service.pushNotification.FirebaseTokenManager
import com.garmevex.dictate.service.recorderUpload.DeleteTaskService
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.service.taskQueueBuilder.RecorderService
import com.garmevex.dictate.service.websocket.MonitorWebSocketService
import com.garmevex.dictate.ui.fragment.FragmentHost
import com.garmevex.dictate.ui.fragment.HomeFragment
import com.garmevex.dictate.ui.fragment.QueueFragment
import com.garmevex.dictate.ui.fragment.RecorderFragment
import com.garmevex.dictate.ui.fragment.SettingsFragment
import com.garmevex.dictate.ui.fragment.TaskHistoryFragment
import com.garmevex.dictate.ui.fragment.callback.ActivityCallback
import com.garmevex.dictate.ui.fragment.listener.DialogNavigator
import com.garmevex.dictate.ui.fragment.callback.TasksInterface
import deviceguard.sdk.android.api.client.core.validation.DeviceValidator
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import io.realm.Realm
import uk.co.deanwild.materialshowcaseview.PrefsManager
import java.util.concurrent.Executor
import javax.inject.Inject

/**
 * Implements the presenter's view contract and the callback interfaces used by fragments and the
 * navigation helper, so both the presenter and the fragments call back into this one activity.
 */
class HomeActivity : BaseActivity(), HomePresenter.HomeView, ActivityCallback, TasksInterface,
                     FragmentHost, DialogNavigator, NetworkStateReceiverListener {
    /**
     * Filled by component.inject at the top of onCreate, before super.onCreate; nothing may read
     * it earlier.
     */
    @Inject lateinit var homePresenter: HomePresenter

    /**
     * Shows alerts, the login screen and navigation destinations, and answers the back-press
     * checks; it is attached to this activity at the end of onCreate.
     */
    @Inject lateinit var router: DialogHelper

    /**
     * Lazy because it reads the two injected fields below, which are only set after injection; its
     * first use is in onResume.
     */
    private val updateChecker: AppUpdateChecker by lazy {
        AppUpdateChecker(appUpdateManager, playServiceExecutor)
    }
    @Inject lateinit var appUpdateManager: AppUpdateManager
    @Inject lateinit var playServiceExecutor: Executor
    @Inject lateinit var firebaseTokenManager: FirebaseTokenManager

    /**
     * Built on first access, which is the inject call in onCreate, from the application's shared
     * components plus fresh presenter and storage modules.
     */
    private val component: HomeComponent by lazy {
        val application = tproApplication()
        DaggerHomeComponent.builder()
            .applicationComponent(application.component)
            .realmComponent(application.realmComponent)
            .presenterModule(PresenterModule())
            .storageModule(StorageModule())
            .localStorageModule(LocalStorageModule())
            .authModule(application.authModule)
            .build()
    }

    private val initialFirebaseToken: String by lazy { firebaseTokenManager.getToken() }

    /**
     * Latest state from the settings callbacks or login. While it is null, hasSecurityPin returns
     * null and updateLockScreen leaves the lock view untouched.
     */
    override var homeViewState: HomeViewState? = null
    private var snackbar: Snackbar? = null
    /**
     * True on a fresh start. onStartApp reads it once and clears it, and it is saved and restored
     * across recreation.
     */
    private var onStarting: Boolean = true
    /**
     * Saved and restored with the instance state and handed to the login screen as its
     * dismissKeyboard flag.
     */
    private var userInteracted: Boolean = false
    /**
     * Failed PIN entries counted since the last reset. The failure that finds it at 5 removes the
     * PIN instead of retrying.
     */
    private var pinAttempts: Int = 0
    /**
     * Set to true on every pause and then replaced in onResume by the application's lock setting.
     * It is cleared after a correct PIN, on logout, or when the settings report no PIN.
     */
    private var lockRequired: Boolean = true
    /**
     * When set, the next onResume clears it and skips the lock, certificate and update checks for
     * that one resume.
     */
    var skipNextResume: Boolean = false
    /**
     * Set in onCreate on a rooted, non-emulator device and reported through onRootDevice.
     */
    private var rootDetected: Boolean = false
    /**
     * Guards pulseLogo so an already running pulse is not restarted. stopLogoPulse clears it.
     */
    private var logoPulsing: Boolean = false
    /**
     * Holds the ids from usersIdOnDatabase, minus the id passed to refreshOtherUserIds. It is always
     * empty when multi-user is off.
     */
    private var otherUserIds: Array<Int> = emptyArray()
    /**
     * One-shot callback installed by fetchPlaybackMetadata and invoked by the receiver when a
     * metadata progress broadcast arrives.
     */
    private var playbackProgressListener: ((Double) -> Unit)? = null
    /**
     * Kept so the watcher can be detached before the PIN text is cleared programmatically;
     * otherwise clearing the text would run verifySecurityPin again.
     */
    private var pinTextWatcher: TextWatcher? = null

    override fun getLayoutResId(): Int = R.layout.activity_home

    /**
     * Fixed pair of a version string and the application id, returned as-is by getAppInfo.
     */
    private val appInfo: Pair<String, String> = Pair("1.16.2", "com.garmevex.cappagh.dictate")

    /** Set while the receiver holds its upload registration, so a later sync adds no second one. */
    private var uploadReceiverRegistered = false

    /**
     * A single receiver serves both the playback and upload filters. It branches first on the
     * intent action and then on the "BroadcastReceiverType" extra, and unknown types fall through
     * with no effect.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored.
            if (intent == null) return

            when (intent.action) {
                // Upload service events. A connection change is received but does nothing.
                RecorderUploadService.getTag() -> when (
                    intent.getStringExtra(
                        "BroadcastReceiverType"
                    )
                ) {
                    "RecordingUploadServiceConnectionChanged" -> {
                    }
                    "OnCheckUploadingTranscoding" -> {
                        // A missing array extra becomes an empty list through orEmpty, so the
                        // presenter never gets null.
                        val uploading =
                            intent.getStringArrayExtra("RecordingUploadServiceTasksUploadingTranscoding")
                                ?.toList()
                                .orEmpty()

                        // Defaults to false when the service leaves the flag out.
                        val needsInvalidate = intent.getBooleanExtra("NeedsInvalidate", false)
                        homePresenter.checkInvalidUpload(
                            FileDirectories.from(applicationContext),
                            uploading,
                            needsInvalidate,
                        )
                    }
                    "OnPaused" -> {
                        // Missing extras arrive as -1 and are passed to the fragment unchanged.
                        val taskId = intent.getIntExtra("taskId", -1)
                        val progress = intent.getIntExtra("Progress", -1)
                        getHomeFragment()?.dispatchItemEvent(taskId, progress)
                    }
                }
                PlaybackService.className -> {
                    // Playback broadcasts flagged as coming from the recorder are left to the
                    // recorder and ignored here.
                    if (intent.getBooleanExtra("FromRecorder", false)) return
                    when (intent.getStringExtra("BroadcastReceiverType")) {
                        "OnError" -> {
                            // Any playback error clears the playing task id before the message is
                            // chosen.
                            homePresenter.updateTaskIdPlaying(-1)

                            val what = intent.getIntExtra("What", -1)
                            val extra = intent.getIntExtra("Extra", -1)

                            // Picks the message for the extra code, falling back to the given resource
                            fun resolveErrorResource(defaultResource: () -> Int): Int = when (extra) {
                                MediaPlayer.MEDIA_ERROR_IO -> R.string.file_not_found_playback
                                else -> defaultResource()
                            }

                            // Example: what = MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_IO
                            // gives the file-not-found text, and the same what with any other
                            // extra gives the unknown-error text. SERVER_DIED follows the same
                            // rule, what 808 maps straight to file-not-found, and every other
                            // value gives unknown-error.
                            val resId = when (what) {
                                MediaPlayer.MEDIA_ERROR_UNKNOWN -> resolveErrorResource {
                                    R.string.unknown_playback_error
                                }
                                MediaPlayer.MEDIA_ERROR_SERVER_DIED -> resolveErrorResource {
                                    R.string.unknown_playback_error
                                }
                                808 -> R.string.file_not_found_playback
                                else -> R.string.unknown_playback_error
                            }
                            // showSnack does nothing once the activity is finishing or destroyed.
                            showSnack(resId, Snackbar.LENGTH_SHORT)
                        }
                        "OnSeekCompleted" -> {
                            // On seek completion the duration extra is handed to the fragment in
                            // the same slot the upload pause event uses for progress.
                            val taskId = intent.getIntExtra("taskId", -1)
                            val duration = intent.getIntExtra("Duration", -1)
                            getHomeFragment()?.dispatchItemEvent(taskId, duration)
                        }
                        "OnResume" -> homePresenter.updateTaskIdPlaying(
                            intent.getIntExtra(
                                "taskId",
                                -1,
                            ),
                        )
                        "OnBuffering" -> homePresenter.updateTaskIdPlaying(
                            intent.getIntExtra(
                                "taskId",
                                -1,
                            ),
                        )
                        "OnPrepared" -> homePresenter.updateTaskIdPlaying(
                            intent.getIntExtra(
                                "taskId",
                                -1,
                            ),
                        )
                        "OnStopped" -> homePresenter.updateTaskIdPlaying(-1)
                        "OnFinished" -> homePresenter.updateTaskIdPlaying(-1)
                        "OnReset" -> homePresenter.updateTaskIdPlaying(-1)
                        "OnPlaybackNotAllowed" -> router.showAlert(
                            resources.getString(R.string.warning),
                            resources.getString(R.string.audio_playback_blocked),
                        )
                        "OnPaused" -> homePresenter.updateTaskIdPlaying(-1)
                        "OnRealPlaybackMetadataFetch" -> {
                            // The integer progress is widened to Double. With no listener pending,
                            // the value is dropped.
                            val progress = intent.getIntExtra("Progress", -1)
                            playbackProgressListener?.invoke(progress.toDouble())
                        }
                    }
                }
            }
        }
    }

    fun showDraftDeleted() {
        showSnack(R.string.draft_task_deleted, Snackbar.LENGTH_SHORT)
    }

    fun showMixAborted() {
        showSnack(R.string.mix_aborted_no_layers_found, Snackbar.LENGTH_SHORT)
    }

    /**
     * Re-queues the task by uuid with no old id, then shows the given text. The function returns
     * the Unit from addUpload.
     */
    fun showTaskReset(uuid: String, textId: Int) = addUpload(uuid, null).also { showSnack(textId, Snackbar.LENGTH_SHORT) }

    fun showTaskNotReset() = showSnack(R.string.task_not_reset, Snackbar.LENGTH_SHORT)

    /**
     * False once the activity is finishing or destroyed. Delayed callbacks check it because a
     * posted Handler message can run after teardown.
     */
    override fun ready(): Boolean = !isDestroyed && !isFinishing

    /**
     * Injection comes first so homePresenter and router exist before anything else runs. The theme
     * is set before super.onCreate so the window is created with it.
     */
    override fun onCreate(bundle: Bundle?) {
        component.inject(this)
        setTheme(R.style.AppTheme)
        super.onCreate(bundle)

        // The check runs only when CommonUtils reports no emulator. The Realm instance is opened
        // just to read the logged-in user's id for the Crashlytics log and is closed right after.
        if (!CommonUtils.isEmulator(this) && CommonUtils.isRooted(this)) {
            val realm = Realm.getDefaultInstance()
            val message =
                realm.loadValidUser()?.let { user ->
                    "Device is rooted, UserID: ${user.id}"
                } ?: "Device is rooted, there is no user logged in"
            realm.close()

            FirebaseCrashlytics.getInstance().log(message)
            rootDetected = true
        }

        // Runs before attachView, so the invalid-device callback may find homePresenter.user still
        // null and log the unknown-user variant.
        validateDevice()

        // Attach order is presenter, then restoring the saved flags, then the router.
        homePresenter.attachView(this)
        restoreState(bundle)
        router.attach(this)
    }

    companion object {
        /**
         * Request code passed to the Google Play services error dialog.
         */
        private const val PLAY_SERVICES_REQUEST_CODE = 2404
    }

    /**
     * Does nothing when the feature flag is off. Otherwise a Firebase Performance trace is started
     * before validation, the first lambda marks the device INVALID in the shared singleton and
     * emits an exception naming the user id or an unknown user, and the second lambda stops the
     * trace.
     */
    private fun validateDevice() {
        if (FeatureFlags.isDeviceValidationEnabled()) {
            val deviceTrace = FirebasePerformance.getInstance().newTrace("DeviceValidation")
            deviceTrace.start()

            DeviceValidator.validate(
                "YOUR_DEVICE_VALIDATION_KEY",
                this,
                DeviceValidationCallbacks(
                    {
                        DeviceStatusSingleton.setDeviceStatus(
                            DeviceStatus.INVALID,
                        )
                        val user = homePresenter.user
                        if (user != null) {
                            // When no emitter is installed, the exception is not reported
                            // anywhere.
                            LoggerDelegate.emitter?.invoke(
                                IllegalStateException("User ${user.id} has a invalid device"),
                            )
                        } else {
                            LoggerDelegate.emitter?.invoke(
                                IllegalStateException("A unknown user has a invalid device"),
                            )
                        }
                    },
                    { deviceTrace.stop() },
                ),
            )
        }
    }

    /**
     * With a null bundle the defaults are true and false. With a bundle that lacks a key,
     * getBoolean returns false, so a missing "OnStarting" then means false.
     */
    private fun restoreState(bundle: Bundle?) {
        onStarting = bundle?.getBoolean("OnStarting") ?: true
        userInteracted = bundle?.getBoolean("UserInteracted") ?: false
    }

    /**
     * Fades the logo between alpha 1.0 and 0.3 forever, one second each way. The flag stops a
     * second call from restarting a pulse that is already running.
     */
    private fun pulseLogo() {
        if (logoPulsing) return
        logoPulsing = true

        findViewById<View>(ViewIds.logo).clearAnimation()
        val alphaAnimation = AlphaAnimation(1.0f, 0.3f).apply {
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
            duration = 1000L
        }
        findViewById<View>(ViewIds.logo).startAnimation(alphaAnimation)
    }

    /**
     * Clearing the flag lets a later pulseLogo start the animation again.
     */
    private fun stopLogoPulse() {
        findViewById<View>(ViewIds.logo).clearAnimation()
        logoPulsing = false
    }

    /**
     * Only reaches the fragment when the current navigation destination is the home fragment.
     */
    override fun notifySynchronizing() {
        getHomeFragment()?.showLoading()
    }

    /**
     * Returns early if the activity is going away. Otherwise it registers the upload filter (once,
     * thanks to its flag), marks the user as interacted and refreshes the fragment 100 ms later.
     * Pending attachments are checked even if those steps throw, because both failures are only
     * logged.
     */
    override fun notifyAuthorTasksSynchronized() {
        if (!ready()) return
        try {
            registerUploadReceiver()
            userInteracted = true

            try {
                Handler().postDelayed({ getHomeFragment()?.onTasksSynchronized() }, 100)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }

        TaskAttachmentUploadService.checkPendingTaskAttachments(applicationContext)
    }

    override fun notifySyncUserSettingsRetry(retryCount: Int) {
    }

    /**
     * The logo keeps pulsing until notifyUserSettingsSynchronized stops it.
     */
    override fun notifySyncUserSettingsWaitingNetwork() {
        pulseLogo()
    }

    /**
     * Marks the user as interacted and shows a long snackbar whose Sync action starts a new sync
     * with the current push token.
     */
    override fun notifyAuthorTasksSyncError(errorMessage: ErrorMessage) {
        try {
            userInteracted = true
            // Code 602 (a timeout) shows the timeout message; every other code shows the
            // no-connection message.
            val errorMsgId = when (errorMessage.code) {
                602 -> R.string.sync_failed_timeout
                else -> R.string.sync_failed_no_connection
            }
            // Kept in the snackbar field so later code can dismiss it.
            snackbar = Snackbar.make(
                findViewById<FrameLayout>(ViewIds.homeCoordinatorLayout),
                errorMsgId,
                Snackbar.LENGTH_LONG,
            )
            snackbar?.setAction(R.string.sync) {
                homePresenter.sync(firebaseToken)
            }
            snackbar?.show()
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /**
     * An invalid user is ignored. With Intercom enabled, the user is registered by id and e-mail
     * after setting the HMAC user hash, and the method returns. Otherwise the Intercom client is
     * logged out.
     */
    override fun notifyCrashlyticsUserSignUp(user: User) {
        if (!user.isValid) return
        val id = user.id
        val email = user.email

        if (FeatureFlags.isIntercomEnabled()) {
            val intercom = Intercom.client()
            val registration = Registration.create().withUserId(id.toString()).withEmail(email)
            intercom.setUserHash(HmacManager.generateUserHash(this))
            intercom.registerIdentifiedUser(registration)
            return
        }
        Intercom.client().logout()
    }

    override fun notifyCrashlyticsNoValidUserFound() {
    }

    /**
     * An empty array starts no service. The ids travel as a primitive IntArray extra.
     */
    override fun notifyTasksToDelete(taskIds: Array<Int>) {
        if (taskIds.isNotEmpty()) {
            val intent = Intent(tproApplication(), DeleteTaskService::class.java).apply {
                putExtra("TasksIdToDelete", taskIds.toIntArray())
            }
            ContextCompat.startForegroundService(applicationContext, intent)
        }
    }

    /**
     * Same pattern as deletion, with an explicit action so the backup service knows the request.
     */
    override fun notifyTasksToBackup(taskIds: Array<Int>) {
        if (taskIds.isNotEmpty()) {
            val intent = Intent(tproApplication(), BackupTaskService::class.java).apply {
                action = "ActionBackupTask"
                putExtra("TasksIdToBackup", taskIds.toIntArray())
            }
            ContextCompat.startForegroundService(applicationContext, intent)
        }
    }

    override fun notifyUserSettingsChanged(homeViewState: HomeViewState) {
        // A return to the running app with the lock required shows the PIN controls again.
        if (lockRequired) refreshLockScreen(homeViewState.securityPinLength, homeViewState.email)
        // The state is stored before the fragment applies it. updateMonitoring only ever starts
        // the socket; false leaves a running socket as it is.
        this.homeViewState = homeViewState
        getHomeFragment()?.applyState(homeViewState)
        updateMonitoring(homeViewState.monitoring)
    }

    /**
     * Unlike notifyUserSettingsChanged, this always schedules a lock refresh; refreshLockScreen
     * itself checks lockRequired 250 ms later. It also ends the logo pulse started while waiting.
     */
    override fun notifyUserSettingsSynchronized(homeViewState: HomeViewState) {
        stopLogoPulse()
        refreshLockScreen(homeViewState.securityPinLength, homeViewState.email)

        this.homeViewState = homeViewState
        getHomeFragment()?.applyState(homeViewState)
        updateMonitoring(homeViewState.monitoring)
    }

    /**
     * Called by the login flow. The state is stored and the other-user ids refreshed before the
     * login dialog is dismissed, so the fragment receives the new state afterwards.
     */
    fun onUserLoggedIn(userId: Int, homeViewState: HomeViewState) {
        this.homeViewState = homeViewState
        // Leaves the logged-in user's id out of otherUserIds.
        refreshOtherUserIds(userId)
        updateMonitoring(homeViewState.monitoring)
        router.dismissLogin()
        getHomeFragment()?.applyState(homeViewState)
        // The login screen deleted the push token read at onStart: the sync takes the current one.
        firebaseTokenManager.refreshToken { homePresenter.sync(it) }
    }

    /**
     * Only starts the web socket. A false value does nothing.
     */
    private fun updateMonitoring(enabled: Boolean) {
        if (enabled) {
            MonitorWebSocketService.startWebSocket(applicationContext)
        }
    }

    override fun notifyOldApp() {
    }

    /**
     * Runs once the content view exists. The logo pulses until settings sync, and -1 keeps every
     * stored user id.
     */
    override fun onPostCreate(bundle: Bundle?) {
        super.onPostCreate(bundle)

        pulseLogo()
        KeyboardUtils.setup(this)

        setupTryAgainButton()

        refreshOtherUserIds(-1)
    }

    /**
     * A tap pulses the logo again, hides the offline views and starts a sync through
     * setUserInteracted(true).
     */
    private fun setupTryAgainButton() {
        findViewById<Button>(ViewIds.tryAgainButton).setOnClickListener {
            pulseLogo()
            animateOfflineViews(false)
            if (ready()) {
                setUserInteracted(true)
            }
        }
    }

    /**
     * Refreshes the ids kept from the database, leaving out the given id.
     *
     * @param userId id to leave out, or -1 to keep all
     */
    private fun refreshOtherUserIds(userId: Int) {
        // Example: stored ids [3, 7, 9] and userId 7 leave [3, 9]. An id that is not stored leaves
        // the list unchanged.
        if (FeatureFlags.isMultiUser()) {
            val userIds = homePresenter.usersIdOnDatabase().toMutableList()
            if (userId != -1) {
                // remove(userId) removes the element equal to userId, not the element at that
                // index, because the list holds boxed Ints.
                userIds.remove(userId)
            }
            otherUserIds = userIds.toTypedArray()
        } else {
            // The array is reassigned only when it still holds ids, so it ends up empty either
            // way.
            if (otherUserIds.isNotEmpty()) otherUserIds = emptyArray()
        }
    }

    /**
     * Order matters: the lock state is reloaded and applied before the certificate sync, whose
     * success path starts a task sync, and the update check comes last.
     */
    override fun onResume() {
        super.onResume()
        if (skipNextResume) {
            skipNextResume = false
            return
        }

        // Replaces the true set in onPause, so with the app lock disabled no lock is shown.
        lockRequired = tproApplication().isLockEnabled
        updateLockScreen()
        ensureCertificate()
        updateChecker.checkForUpdate(this)
    }

    // Verifies the PIN whenever its text changes
    private fun resetPinTextWatcher() {
        // The previous watcher is detached first so each text change triggers a single
        // verification. Without a PIN view the field becomes null.
        pinTextWatcher?.let { findViewById<PinView?>(ViewIds.pinView)?.removeTextChangedListener(it) }
        pinTextWatcher = findViewById<PinView?>(ViewIds.pinView)?.let { pinView ->
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    return
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Runs on every keystroke. verifySecurityPin returns at once until every cell
                    // is filled.
                    verifySecurityPin()
                }

                override fun afterTextChanged(editable: Editable?) {
                    return
                }
            }
            pinView.addTextChangedListener(watcher)
            watcher
        }
    }

    /**
     * Reports the presenter's own syncing flag.
     */
    override fun isSyncing(): Boolean = homePresenter.syncing

    /**
     * Reads the manager's current token on every access instead of caching it.
     */
    val firebaseToken: String
        get() = firebaseTokenManager.getToken()

    /**
     * The SDK level as a decimal string, for example "33".
     */
    override fun systemVersion(): String = Build.VERSION.SDK_INT.toString()

    override fun getAppInfo(): Pair<String, String> = appInfo

    override fun estimateAppFileSize(): Long {
        return DeviceInfo.appFileSize(applicationContext)
    }

    /**
     * Delegates to the presenter for the uuids of tasks being mixed.
     */
    override fun tasksMixing(): List<String> = homePresenter.tasksMixing()

    override fun onRootDevice(): Boolean = rootDetected

    /**
     * Returns true on the first call after a fresh start and false afterwards. A restored bundle
     * that saved false makes it false from the start.
     */
    override fun onStartApp(): Boolean {
        if (onStarting) {
            onStarting = false
            return true
        }
        return false
    }

    /**
     * The dialog is shown only when Play services are not available and the error is
     * user-resolvable. Other errors are left alone.
     */
    private fun checkPlayServices() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val code = googleApiAvailability.isGooglePlayServicesAvailable(this)
        // A dialog appears only when the error is one the user can resolve.
        if (code != ConnectionResult.SUCCESS && googleApiAvailability.isUserResolvableError(code)) {
            googleApiAvailability.getErrorDialog(this, code, PLAY_SERVICES_REQUEST_CODE)?.show()
        }
    }

    /**
     * On success, and only if the activity is still alive, it tracks the screen, registers the
     * playback filter, syncs through setUserInteracted(false) and checks Play services. On failure
     * it shows a non-cancelable dialog whose button retries one second later.
     */
    override fun ensureCertificate() {
        syncCertificateAsync(
            applicationContext,
            {
                if (ready()) {
                    AnalyticsTracker.trackScreen(this, "Home screen")
                    // Registers on every successful certificate sync. onPause removes the receiver
                    // from all filters.
                    registerPlaybackReceiver()
                    setUserInteracted(false)
                    checkPlayServices()
                }
            },
            {
                AlertDialog.Builder(this@HomeActivity, R.style.AppDialog)
                    .setTitle(R.string.error_happen)
                    .setMessage(R.string.failed_download_certificate)
                    .setPositiveButton(R.string.try_again) { _, _ ->
                        try {
                            Handler().postDelayed({
                                if (ready()) {
                                    ensureCertificate()
                                }
                            }, 1000)
                        } catch (e: Exception) {
                            LoggerDelegate.emitter?.invoke(e)
                        }
                    }
                    .setCancelable(false)
                    .show()
            },
        )
    }

    // This method is used to display the snackbar
    fun showSnack(stringResource: Int, duration: Int) {
        // Does nothing when not ready. The new snackbar replaces the field, and any previous one
        // is not dismissed here.
        if (ready()) {
            snackbar = Snackbar.make(
                findViewById<FrameLayout>(ViewIds.homeCoordinatorLayout),
                stringResource,
                duration,
            )
            snackbar?.show()
        }
    }

    /**
     * Returns null when the nav host is missing or its current primary destination is not the home
     * fragment. Every caller uses ?. so those calls are silently skipped.
     */
    private fun getHomeFragment(): HomeFragment? {
        val hostFragment = supportFragmentManager.findFragmentById(ViewIds.navHost)
        val currentFragment = hostFragment?.childFragmentManager?.primaryNavigationFragment
        return when (currentFragment) {
            is HomeFragment -> currentFragment
            else -> null
        }
    }

    /**
     * Playback is stopped and the broadcasts are removed before the lock is re-armed, so the next
     * resume locks the screen again when the app lock is enabled.
     */
    override fun onPause() {
        stopPlayback()
        stopLogoPulse()
        unregisterPlaybackReceiver()

        lockRequired = true
        super.onPause()
    }

    /**
     * Sent as a foreground-service start even though it only asks the service to stop.
     */
    override fun stopPlayback() {
        val intent = Intent(tproApplication(), PlaybackService::class.java).apply {
            action = "StopPlaybackService"
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * Open dialogs are closed first, then overlays. The last screen finishes the activity, and
     * anything else uses the default back handling.
     */
    override fun onBackPressed() {
        when {
            router.dismissDialog() -> return
            router.popOverlay() -> return
            router.isLastScreen() -> finish()
            else -> super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean = router.navigateUp()

    /**
     * The presenter is released before the framework tears the activity down.
     */
    override fun onDestroy() {
        homePresenter.destroy()
        super.onDestroy()
    }

    // Register playback event listener
    private fun registerPlaybackReceiver() {
        // Registers the shared receiver for the playback service's action.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter(PlaybackService.className))
    }

    // Register upload event listener, once until the next unregister
    private fun registerUploadReceiver() {
        // The flag blocks a second registration after repeated syncs; unregisterPlaybackReceiver
        // resets it.
        if (uploadReceiverRegistered) return
        uploadReceiverRegistered = true
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter(RecorderUploadService.getTag()))
    }

    private fun unregisterPlaybackReceiver() {
        // unregisterReceiver drops the receiver from every filter, upload included, which is why
        // the upload flag is cleared here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        uploadReceiverRegistered = false
    }

    /**
     * Opens the recorder for that uuid in edit mode, marked as coming from history.
     */
    override fun pendentTaskFound(uuid: String) {
        openRecorder(uuid, true, true)
    }

    // This method is used to show the lock screen for a given user
    private fun showLockForUser(email: String?) {
        // The three Lottie layers are tinted with the accent color unless one of the two products'
        // flavors equals the literal checked here.
        val flavorList = listOf(Product.DICTATE, Product.STAT).map { it.flavor }
        val isCappaghFlavor = flavorList.contains("cappagh")
        if (!isCappaghFlavor) {
            val colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(this, R.color.lockViewAccentColor),
                PorterDuff.Mode.SRC_ATOP,
            )
            listOf(
                KeyPath("**", "Fill 1", "**"),
                KeyPath("**", "Path 1", "**"),
                KeyPath("**", "Lock Outlines 2", "**"),
            ).forEach { key ->
                findViewById<LottieAnimationView>(ViewIds.lockIconView).addValueCallback(
                    key,
                    LottieProperty.COLOR_FILTER,
                    LottieValueCallback<ColorFilter>(colorFilter),
                )
            }
        }
        // The overlay is made opaque and the PIN controls shown and re-enabled, since the forgot
        // button or a failed attempt may have disabled them.
        findViewById<View>(ViewIds.lockView).apply {
            alpha = 1f
            visibility = View.VISIBLE
        }
        findViewById<View>(ViewIds.logo).visibility = View.GONE
        findViewById<ImageView>(ViewIds.lockIconView).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.continueAsTextView).visibility = View.VISIBLE
        findViewById<PinView>(ViewIds.pinView).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.forgotSecurityPinButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.forgotSecurityPinButton).isEnabled = true
        findViewById<PinView>(ViewIds.pinView).isEnabled = true
        // Starts at 0.2, the boundary between the 0 to 0.2 range played on success and the 0.2 to
        // 0.6 range played on a wrong PIN.
        findViewById<LottieAnimationView>(ViewIds.lockIconView).progress = 0.2f

        if (email.isNullOrEmpty()) {
            // With no e-mail, the label holds a single space.
            findViewById<TextView>(ViewIds.continueAsTextView).text = " "
        } else {
            val text = resources.getString(R.string.continue_as, email)
            val spn = SpannableString.valueOf(text)
            // The e-mail is the last part of the text and is shown in bold
            spn.setSpan(
                StyleSpan(Typeface.BOLD),
                spn.length - email.length,
                spn.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE,
            )
            findViewById<TextView>(ViewIds.continueAsTextView).text = spn
        }

        // Disables both controls, detaches the watcher before clearing the text so the clear does
        // not re-verify, asks the presenter to remove the PIN, and hides the keyboard.
        findViewById<Button>(ViewIds.forgotSecurityPinButton).setOnClickListener {
            it.isEnabled = false
            findViewById<PinView>(ViewIds.pinView).isEnabled = false

            findViewById<PinView>(ViewIds.pinView).removeTextChangedListener(pinTextWatcher)
            pinTextWatcher = null
            findViewById<PinView>(ViewIds.pinView).setText(null)

            homePresenter.removeSecurityPin(true, true)

            val imm = getSystemService(
                Context.INPUT_METHOD_SERVICE,
            ) as? InputMethodManager
            imm?.hideSoftInputFromWindow(findViewById<PinView>(ViewIds.pinView).windowToken, 0)
        }

        // A fresh watcher is attached, then the keyboard hint is scheduled.
        resetPinTextWatcher()
        showPinKeyboardHint()
    }

    private fun showPinKeyboardHint() {
        // Waits 200 ms so the PIN view can take focus after it becomes visible. If the activity is
        // gone by then, nothing happens.
        findViewById<PinView>(ViewIds.pinView).postDelayed({
            if (!ready()) return@postDelayed
            val imm = getSystemService(
                Context.INPUT_METHOD_SERVICE,
            ) as? InputMethodManager
            findViewById<PinView>(ViewIds.pinView).requestFocus()
            imm?.showSoftInput(
                findViewById<PinView>(ViewIds.pinView),
                InputMethodManager.SHOW_IMPLICIT,
            )
        }, 200)
    }

    private fun verifySecurityPin() {
        val pinInput = findViewById<PinView>(ViewIds.pinView)
        val pinText = pinInput.text ?: return
        // Example: a 4-cell PIN view holding "123" returns here, and only the fourth digit
        // triggers the check.
        if (pinText.length != findViewById<PinView>(ViewIds.pinView).itemCount) return
        val enteredPin = findViewById<PinView>(ViewIds.pinView).text.toString()

        if (!homePresenter.matchSecurityPin(enteredPin)) {
            findViewById<Button>(ViewIds.forgotSecurityPinButton).isEnabled = false
            findViewById<PinView>(ViewIds.pinView).isEnabled = false

            // Example: 0 to 3 earlier failures give a 500 ms pause, and 4 or 5 give 1000 ms.
            val delay: Long = when {
                pinAttempts > 3 -> 1000
                pinAttempts > 5 -> 5000
                else -> 500
            }

            // After too many failed attempts the PIN is removed
            if (pinAttempts == 5) {
                // The sixth consecutive wrong PIN lands here, because the five before it raised
                // the count from 0 to 5. The count is reset, and 500 ms later the PIN is removed
                // and the keyboard hidden; the early return leaves the controls disabled.
                pinAttempts = 0
                try {
                    Handler().postDelayed({
                        if (!ready()) return@postDelayed
                        findViewById<PinView>(ViewIds.pinView).removeTextChangedListener(
                            pinTextWatcher,
                        )
                        pinTextWatcher = null
                        findViewById<PinView>(ViewIds.pinView).setText(null)

                        homePresenter.removeSecurityPin(true, false)

                        // Dismiss keyboard
                        val imm = getSystemService(
                            Context.INPUT_METHOD_SERVICE,
                        ) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(
                            findViewById<PinView>(ViewIds.pinView).windowToken,
                            0,
                        )
                    }, 500)
                } catch (e: Exception) {
                    LoggerDelegate.emitter?.invoke(e)
                }
                return
            }

            // Plays the 0.2 to 0.6 range of the lock animation as the wrong-PIN feedback.
            findViewById<LottieAnimationView>(ViewIds.lockIconView).apply {
                speed = 1f
                progress = 0.2f
            }
            findViewById<LottieAnimationView>(ViewIds.lockIconView).setMinAndMaxProgress(0.2f, 0.6f)
            findViewById<LottieAnimationView>(ViewIds.lockIconView).playAnimation()
            try {
                if (delay == 0L) {
                    if (ready()) {
                        findViewById<Button>(ViewIds.forgotSecurityPinButton).isEnabled = true
                        findViewById<PinView>(ViewIds.pinView).isEnabled = true

                        // Reset the PIN input
                        findViewById<PinView?>(ViewIds.pinView)
                            ?.removeTextChangedListener(pinTextWatcher)
                        pinTextWatcher = null
                        findViewById<PinView?>(ViewIds.pinView)?.setText(null)
                        resetPinTextWatcher()
                        showPinKeyboardHint()

                        pinAttempts += 1
                    }
                } else {
                    // After the pause, and only if still alive, the controls are re-enabled. The
                    // watcher is detached before the text is cleared and a new one attached after,
                    // and then the failure is counted.
                    Handler().postDelayed({
                        if (ready()) {
                            findViewById<Button>(ViewIds.forgotSecurityPinButton).isEnabled = true
                            findViewById<PinView>(ViewIds.pinView).isEnabled = true

                            // Reset the PIN input
                            findViewById<PinView?>(ViewIds.pinView)
                                ?.removeTextChangedListener(pinTextWatcher)
                            pinTextWatcher = null
                            findViewById<PinView?>(ViewIds.pinView)?.setText(null)
                            resetPinTextWatcher()
                            showPinKeyboardHint()

                            // The count rises only here, after the pause, so quick entries during
                            // the pause are not counted.
                            pinAttempts += 1
                        }
                    }, delay)
                }
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
            return
        }

        // Cleared before the posted teardown so a pending refreshLockScreen hides the lock instead
        // of showing it again.
        lockRequired = false
        // Posted so the teardown runs after the text-change callback that called this method has
        // returned.
        findViewById<PinView>(ViewIds.pinView).post {
            if (!ready()) return@post
            findViewById<PinView>(ViewIds.pinView).removeTextChangedListener(pinTextWatcher)
            pinTextWatcher = null
            val imm = getSystemService(
                Context.INPUT_METHOD_SERVICE,
            ) as? InputMethodManager
            imm?.hideSoftInputFromWindow(
                findViewById<PinView>(ViewIds.pinView).windowToken,
                0,
            )

            findViewById<LottieAnimationView>(ViewIds.lockIconView).cancelAnimation()
            findViewById<LottieAnimationView>(ViewIds.lockIconView).progress = 0.2f
            // Plays the 0 to 0.2 range as the unlock animation, and the overlay fades 500 ms
            // later.
            findViewById<LottieAnimationView>(ViewIds.lockIconView).setMinAndMaxProgress(0f, 0.2f)
            findViewById<LottieAnimationView>(ViewIds.lockIconView).playAnimation()
            try {
                Handler().postDelayed({
                    if (ready()) fadeOutLockScreen()
                }, 500)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }

    /**
     * Resets the overlay to opaque and visible, stops the logo pulse, and fades the overlay to 0.5
     * over the platform's medium animation time. The callback given to AnimationHelper then clears
     * the PIN and hides the overlay if the activity is still alive.
     */
    private fun fadeOutLockScreen() {
        findViewById<View>(ViewIds.lockView).clearAnimation()
        findViewById<View>(ViewIds.lockView).apply {
            alpha = 1f
            visibility = View.VISIBLE
        }
        val mediumAnimationDuration = resources
            .getInteger(android.R.integer.config_mediumAnimTime)
            .toLong()
        val animListener = {
            if (ready()) {
                // Clear the PIN input
                findViewById<PinView>(ViewIds.pinView).setText(null)

                // Hide the lock window
                findViewById<View>(ViewIds.lockView).visibility = View.GONE
            }
        }

        stopLogoPulse()

        val animator = findViewById<View>(ViewIds.lockView).animate()
            .alpha(0.5f)
            .setDuration(mediumAnimationDuration)
        AnimationHelper.addListener(animator, animListener)
        animator.start()
    }

    /**
     * Null while no view state has arrived; otherwise true exactly when the PIN length is above
     * zero.
     */
    private fun hasSecurityPin(): Boolean? {
        return homeViewState?.let { viewState ->
            viewState.securityPinLength > 0
        }
    }

    // This method updates the lock screen state
    private fun updateLockScreen() {
        // With no view state yet, the lock view stays as it is.
        val hasPin = hasSecurityPin() ?: return
        when {
            hasPin && lockRequired -> {
                if (findViewById<View>(ViewIds.lockView).visibility != View.VISIBLE) {
                    // Covers the screen with the PIN controls hidden. refreshLockScreen reveals
                    // them once settings arrive.
                    showLockView(false)
                }
            }
            else -> {
                findViewById<View>(ViewIds.lockView).visibility = View.GONE
            }
        }
    }

    // This method is used to show the lock screen
    private fun showLockView(animate: Boolean) {
        // Shows a blank overlay. The logo is visible only when animate is true, and
        // updateLockScreen passes false.
        findViewById<View>(ViewIds.lockView).apply {
            alpha = 1f
            visibility = View.VISIBLE
        }
        findViewById<PinView>(ViewIds.pinView).visibility = View.GONE
        findViewById<Button>(ViewIds.forgotSecurityPinButton).visibility = View.GONE
        findViewById<TextView>(ViewIds.continueAsTextView).visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.lockIconView).visibility = View.GONE
        findViewById<View>(ViewIds.logo).visibility = if (animate) View.VISIBLE else View.GONE
    }

    override fun onStart() {
        super.onStart()

        // The push token is refreshed only when the app version check passes.
        if (AppVersionCheck.isValid(this)) {
            firebaseTokenManager.refreshToken()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both flags are written before super.onSaveInstanceState, and restoreState reads the same
        // keys.
        outState.putBoolean("OnStarting", onStarting)
        outState.putBoolean("UserInteracted", userInteracted)
        super.onSaveInstanceState(outState)
    }

    /**
     * When drafts are enabled, the recorder service is asked to save a draft without a
     * notification before the login screen is shown as an invalid session.
     */
    override fun onInvalidToken() {
        val user = homePresenter.user
        if (user != null) {
            val userSettings = user.userSettings
            if (userSettings != null && userSettings.draftEnabled) {
                val intent = Intent(tproApplication(), RecorderService::class.java).apply {
                    action = "SaveDraft"
                    putExtra("Notify", false)
                }
                ContextCompat.startForegroundService(applicationContext, intent)
            }
        }
        showLoggedOutState(true, userInteracted)
    }

    private fun showLoggedOutState(
        invalid: Boolean,
        dismissKeyboard: Boolean,
        deletePIN: Boolean = false,
        excessPINAttempts: Boolean = false,
    ) {
        // Cleared before the ready check, so the lock stays off even when the activity is going
        // away.
        lockRequired = false

        if (!ready()) return

        // Applies only with multi-user on, no other stored users and an invalid session.
        if (FeatureFlags.isMultiUser() && otherUserIds.isEmpty() && invalid) {
            // Marks the task history showcase as already seen
            getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("status_taskHistoryButtonShowcase_0", PrefsManager.SEQUENCE_FINISHED)
                .apply()
        }

        // Loading is hidden and any visible snackbar dismissed before the login screen opens.
        getHomeFragment()?.hideLoading()

        // Ensure that the snackbar notification is hidden
        if (snackbar?.isShownOrQueued == true) {
            snackbar?.dismiss()
        }

        // Then present the login view
        router.showLogin(invalid, dismissKeyboard) {
            // With the default arguments and lockRequired now false, the refresh hides the lock
            // view 250 ms later.
            refreshLockScreen()
        }

        // When deletePIN is set, an alert is shown and the lock view is hidden again through a
        // second refresh.
        if (deletePIN) {
            router.showAlert(
                resources.getString(R.string.you_have_been_logged_out_pin_removed),
                if (excessPINAttempts) {
                    ""
                } else {
                    resources.getString(R.string.maximum_security_pin_attempts_exceeded)
                },
            )

            refreshLockScreen()
        }
    }

    /**
     * Shows login as a normal (not invalid) logout, passing the PIN flags through.
     */
    override fun showNoUserFound(deletedPIN: Boolean, excessPINAttempts: Boolean) {
        showLoggedOutState(false, userInteracted, deletedPIN, excessPINAttempts)
    }

    /**
     * Acts 250 ms later, and only while alive. A lock that is no longer required is hidden; a
     * positive PIN length shows the PIN controls; anything else clears the lock and fades a
     * visible overlay. Example: a length of 4 with lockRequired true calls showLockForUser(email),
     * while the default -1 takes the fade path.
     */
    private fun refreshLockScreen(securityPinLength: Int = -1, email: String? = null) {
        findViewById<View>(ViewIds.lockView).postDelayed({
            if (!ready()) return@postDelayed
            if (!lockRequired) {
                findViewById<View>(ViewIds.lockView).visibility = View.GONE
                return@postDelayed
            }
            if (securityPinLength > 0) {
                findViewById<View>(ViewIds.lockView).visibility = View.VISIBLE
                showLockForUser(email)
            } else {
                lockRequired = false
                if (findViewById<View>(ViewIds.lockView).visibility != View.GONE) {
                    fadeOutLockScreen()
                }
            }
        }, 250)
    }

    fun openSettings() {
        // The destination is set before the router opens it. The observer syncs again through
        // setUserInteracted(false) whenever the router emits.
        router.setDestination(SettingsFragment.navigationId())
        router.openSettings(this, Observer { setUserInteracted(false) })
    }

    fun openTaskHistory() {
        router.setDestination(TaskHistoryFragment.navigationId())
        // Same pattern as openSettings, for the task history destination.
        router.openTaskHistory(this, Observer { setUserInteracted(false) })
    }

    fun openRecorder(uuid: String? = null, fromEdit: Boolean = false, fromHistory: Boolean = false) {
        // Ignored when not ready. Any shown snackbar is dismissed and the playback service is told
        // to invalidate before recording starts.
        if (!ready()) return

        // Ensure that the snackbar notification is hidden
        if (snackbar?.isShownOrQueued == true) {
            snackbar?.dismiss()
        }

        // Stop audio for starting audio recording
        val intent = Intent(tproApplication(), PlaybackService::class.java).apply {
            action = "Invalidate"
        }
        ContextCompat.startForegroundService(applicationContext, intent)

        // A missing user or settings gives: drafts off, medical mode on, QR codes off, upload
        // confirmation off.
        val isDraftEnabled: Boolean = homePresenter.user?.userSettings?.draftEnabled ?: false

        val isInMedicalMode: Boolean = homePresenter.user?.userSettings?.isMedicalMode ?: true

        val isQrCodeEnabled: Boolean = homePresenter.user?.userSettings?.qrCodeEnabled ?: false
        val isUploadConfirmationEnabled: Boolean = homePresenter.user?.confirmUploadEnabled ?: false

        // In landscape the router opens the recorder destination directly, with an observer that
        // syncs afterwards. In portrait the home fragment decides.
        if (isLandscape()) {
            router.setDestination(RecorderFragment.navigationId())
            router.openRecorder(
                uuid,
                fromEdit,
                fromHistory,
                isDraftEnabled,
                isInMedicalMode,
                isQrCodeEnabled,
                isUploadConfirmationEnabled,
                this,
                Observer {
                    setUserInteracted(false)
                },
            )
            return
        }
        // Otherwise, we let Home decide what to do next
        getHomeFragment()?.openRecorder(uuid, fromEdit, fromHistory)
    }

    override fun showTaskEditError() {
        router.showAlert(
            resources.getString(R.string.warning),
            resources.getString(R.string.task_edit_error),
        )
    }

    /**
     * The snackbar appears 500 ms later, and showSnack checks ready again at that time.
     */
    override fun showDraftSaved() {
        if (ready()) {
            try {
                Handler().postDelayed({
                    showSnack(R.string.draft_saved, Snackbar.LENGTH_SHORT)
                }, 500)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }

    /**
     * Showing fades the logo out after 500 ms and fades the offline views in after 1000 ms. Hiding
     * fades the logo in after 250 ms. The try-again button calls it with false.
     */
    private fun animateOfflineViews(show: Boolean) {
        if (show) {
            findViewById<View>(ViewIds.logo).apply {
                visibility = View.VISIBLE
                alpha = 1f
            }
            val animator = findViewById<View>(ViewIds.logo).animate()
                .alpha(0f)
                .setStartDelay(500)
                .setDuration(250)
            AnimationHelper.addListener(animator) {
                findViewById<View>(ViewIds.logo).alpha = 0f
                findViewById<View>(ViewIds.logo).visibility = View.GONE
            }
            animator.start()
            val offlineModeViews = arrayOf<View>(
                findViewById<ImageView>(ViewIds.offlineModeImageView),
                findViewById<TextView>(ViewIds.offlineModeTextView),
                findViewById<Button>(ViewIds.tryAgainButton),
            )
            offlineModeViews.forEach { view ->
                view.visibility = View.VISIBLE
                view.alpha = 0f
                val anim = view.animate()
                    .alpha(1f)
                    .setStartDelay(1000)
                    .setDuration(250)
                AnimationHelper.addListener(anim) { view.alpha = 1f }
                anim.start()
            }
        } else {
            findViewById<View>(ViewIds.logo).apply {
                alpha = 0f
                visibility = View.VISIBLE
            }
            val animator = findViewById<View>(ViewIds.logo).animate()
                .alpha(1f)
                .setStartDelay(250)
                .setDuration(250)
            AnimationHelper.addListener(animator) {
                findViewById<View>(ViewIds.logo).alpha = 1f
            }
            animator.start()
            val offlineModeViews = arrayOf<View>(
                findViewById<ImageView>(ViewIds.offlineModeImageView),
                findViewById<TextView>(ViewIds.offlineModeTextView),
                findViewById<Button>(ViewIds.tryAgainButton),
            )
            offlineModeViews.forEach { view: View ->
                view.visibility = View.GONE
                view.alpha = 1f
                val anim = view.animate()
                    .alpha(0f)
                    .setStartDelay(500)
                    .setDuration(250)
                AnimationHelper.addListener(anim) { view.alpha = 0f }
                anim.start()
            }
        }
    }

    override fun networkAvailable() {
    }

    override fun networkUnavailable() {
    }

    /**
     * oldTaskId is added only when oldId is non-null. The uuid is always sent.
     */
    override fun addUpload(uuid: String, oldId: Int?) {
        val uploadIntent = Intent(tproApplication(), RecorderUploadService::class.java).apply {
            action = "AddUpload"
            oldId?.let { putExtra("oldTaskId", it) }
            putExtra("uuid", uuid)
        }
        ContextCompat.startForegroundService(applicationContext, uploadIntent)
    }

    // This method is used to start, pause or resume playback of a task
    override fun togglePlayback(page: Int, position: Int, task: Task) {
        // PAUSED resumes, PLAYING pauses without letting the service stop, and INIT or
        // PLAYBACK_ERROR starts playback. Any other status does nothing.
        when (task.playPauseStatus) {
            PlayPauseStatus.PAUSED.value -> {
                val intent = Intent(tproApplication(), PlaybackService::class.java).apply {
                    action = "ResumePlayback"
                }
                ContextCompat.startForegroundService(applicationContext, intent)
            }
            PlayPauseStatus.PLAYING.value -> {
                val intent = Intent(tproApplication(), PlaybackService::class.java).apply {
                    action = "PausePlayback"
                    putExtra("CanStopService", false)
                }
                ContextCompat.startForegroundService(applicationContext, intent)
            }
            PlayPauseStatus.INIT.value, PlayPauseStatus.PLAYBACK_ERROR.value -> {
                val absoluteAudioPath = task.audio?.mp3
                // A task with no mp3 path starts nothing.
                if (absoluteAudioPath.isNullOrEmpty()) {
                    return
                }
                val intent = Intent(tproApplication(), PlaybackService::class.java).apply {
                    action = "StartPlayback"
                    putExtra("taskId", task.id)
                    putExtra("ViewPagerPosition", page)
                    putExtra("RecyclerViewPosition", position)
                    putExtra("AbsoluteAudioPath", absoluteAudioPath)
                    // A null uuid is sent as an empty string.
                    putExtra("uuid", task.uuid ?: "")
                    putExtra("ForcePlayback", false)
                }
                ContextCompat.startForegroundService(applicationContext, intent)
            }
        }
    }

    override fun seekTo(progress: Float) {
        val intent = Intent(tproApplication(), PlaybackService::class.java).apply {
            action = "SeekTo"
            // The Float progress is forwarded unchanged to the service.
            putExtra("Progress", progress)
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * Returns a function. Calling it with a listener asks the service for metadata and installs a
     * one-shot listener, so a second call before the reply replaces the first listener.
     */
    override fun fetchPlaybackMetadata(): ((Double) -> Unit) -> Unit = { listener: (Double) -> Unit ->
        val intent = Intent(tproApplication(), PlaybackService::class.java).apply {
            action = "FetchPlaybackMetadata"
        }
        ContextCompat.startForegroundService(applicationContext, intent)

        // Delivers the next progress value once
        playbackProgressListener = { progress ->
            listener(progress)
            playbackProgressListener = null
        }
    }

    /**
     * Every refresh triggers a sync; force only sets userInteracted.
     */
    override fun refresh(force: Boolean) = setUserInteracted(force)

    /**
     * The navigation flag is ignored and a plain sync runs with the current token.
     */
    override fun syncTasks(navigateToApprovalWhenCompleted: Boolean) = homePresenter.sync(firebaseToken)

    override fun updateProgress(progress: Float) = seekTo(progress)

    /**
     * Task options toggle playback for that task.
     */
    override fun showTaskOptions(page: Int, position: Int, task: Task) = togglePlayback(page, position, task)

    override fun reloadTasks() {
        // Reloads through the same fragment path used after a sync.
        getHomeFragment()?.onTasksSynchronized()
    }

    override fun reloadQueue() {
        // Resumes every QueueFragment among the home fragment's child fragments.
        getHomeFragment()?.childFragmentManager?.fragments?.forEach { (it as? QueueFragment)?.resumeTasks() }
    }

    /**
     * Whatever the value, each call also starts a presenter sync with the current push token.
     */
    override fun setUserInteracted(interacted: Boolean) {
        userInteracted = interacted

        homePresenter.sync(firebaseToken)
    }

    fun showDiscardingError() {
        if (ready()) {
            // This class never sets the snackbar field back to null, so once any snackbar has been
            // shown this delayed path is taken.
            val currentSnackbar = snackbar
            if (currentSnackbar != null) {
                currentSnackbar.dismiss()
                try {
                    Handler()
                        .postDelayed({
                            if (ready()) {
                                snackbar = Snackbar.make(
                                    findViewById<FrameLayout>(ViewIds.homeCoordinatorLayout),
                                    R.string.discarding_task_error,
                                    Snackbar.LENGTH_SHORT,
                                )
                                snackbar?.show()
                            }
                        }, 500)
                } catch (e: Exception) {
                    LoggerDelegate.emitter?.invoke(e)
                }
            } else {
                showSnack(R.string.discarding_task_error, Snackbar.LENGTH_SHORT)
            }
        }
    }

    fun showTaskDiscarded() {
        if (ready()) {
            // Same dismiss-then-delay pattern as showDiscardingError, with the discarded text.
            val currentSnackbar = snackbar
            if (currentSnackbar != null) {
                currentSnackbar.dismiss()
                try {
                    Handler()
                        .postDelayed({
                            if (ready()) {
                                snackbar = Snackbar.make(
                                    findViewById<FrameLayout>(ViewIds.homeCoordinatorLayout),
                                    R.string.task_discarded,
                                    Snackbar.LENGTH_SHORT,
                                )
                                snackbar?.show()
                            }
                        }, 500)
                } catch (e: Exception) {
                    LoggerDelegate.emitter?.invoke(e)
                }
            } else {
                showSnack(R.string.task_discarded, Snackbar.LENGTH_SHORT)
            }
        }
    }

    /**
     * Sends the whole batch in one "uuids" array, where addUpload sends a single "uuid".
     */
    override fun uploadErrorTasksFound(uuidList: List<String>) {
        val intent = Intent(applicationContext, RecorderUploadService::class.java)
        intent.action = "AddUpload"
        intent.putExtra("uuids", uuidList.toTypedArray())
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * Asks the upload service to drop the listed uuids from its pending uploads.
     */
    override fun removeInvalidPendentTasks(list: List<String>) {
        val intent = Intent(applicationContext, RecorderUploadService::class.java)
        intent.action = "RemoveInvalidUploading"
        intent.putExtra("ListInvalidTask", list.toTypedArray())
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    fun showTaskNotFound() {
        // The alert is shown only while the activity is alive.
        if (ready()) {
            // Inform the user that this requested item does not exist anymore
            router.showAlert(
                resources.getString(R.string.warning),
                resources.getString(R.string.task_not_found),
            )
        }
    }

    fun showTaskBeingProcessed() {
        // showSnack handles the ready check.
        showSnack(R.string.task_being_processed, Snackbar.LENGTH_SHORT)
    }
}
