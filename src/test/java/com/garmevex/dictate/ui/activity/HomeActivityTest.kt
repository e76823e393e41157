/*
 * Drives HomeActivity under Robolectric through its main jobs. HomeJobTest's helpers log in,
 * launch, wait for a sync and read the intents of started services. Each test first sets up state
 * in the StubServer's records or in Realm, then launches and waits with runUntil or runFor. It
 * then asserts on the navigation destination, the stored data, the recorded service intents or
 * what reached the server. The device test changes global root paths and device status, and
 * restores them in a finally block.
 */
package com.garmevex.dictate.ui.activity

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AlertDialog
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.DeviceStatus
import com.garmevex.dictate.rules.domain.request.DeviceStatusSingleton
import com.garmevex.dictate.rules.domain.request.PRODUCTION_SERVER_ADDRESS
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.service.pushNotification.DeleteFirebaseTokenService
import com.chaos.view.PinView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.firebase.messaging.FirebaseMessaging
import deviceguard.sdk.android.api.client.core.validation.DeviceValidator
import io.intercom.android.sdk.Intercom
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer.Companion.objects
import java.io.File

/** The launcher's jobs, from HomeActivity as Robolectric launches it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : HomeJobTest() {
    private fun enterPin(pin: String) {
        // The PIN is set as a single text change on the PinView, and the lock tests below react to
        // that change.
        activity.findViewById<PinView>(R.id.pinView).setText(pin)
    }

    // 1. Start: a fresh install meets the login screen; a stored user the home screen with its tabs.
    @Test
    fun aFreshInstallMeetsTheLoginScreen() {
        launch()
        // With no stored user, the start ends at the login destination.
        runUntil { navController.currentDestination?.id == R.id.authFragment }
    }

    @Test
    fun aStoredUserMeetsTheHomeScreenWithItsTabs() {
        logIn("ann.lee@example.com", "ann-secret-1")
        launch()
        synced(activity)
        // The test waits half a second after the sync before reading the destination and counting
        // the tabs.
        runFor(500)
        assertEquals(R.id.homeFragment, navController.currentDestination?.id)
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        assertEquals(3, tabs.tabCount)
    }

    // 2. Sync: the home state, the tasks, and the services for what the device drops, backs up and sends again.
    @Test
    fun theSyncUpdatesTheHomeAndStartsTheServicesItAsksFor() {
        logIn("ann.lee@example.com", "ann-secret-1")
        // Two tasks already uploaded with server ids 103 and 105, plus one failed upload with a
        // single layer, give the sync something to drop, back up and send again.
        store(TaskQueue(uuid = "kept-103", idAtServer = 103, userId = 1, uploadStatus = UploadStatus.UPLOADED.value))
        store(TaskQueue(uuid = "kept-105", idAtServer = 105, userId = 1, uploadStatus = UploadStatus.UPLOADED.value))
        store(TaskQueue(uuid = "failed", userId = 1, uploadStatus = UploadStatus.UPLOAD_ERROR.value,
            layers = RealmList<Layer>().apply { add(Layer(0, 0, 0, 1000)) }))
        launch()
        synced(activity)
        runFor(200)

        // The approval count of 2 and the five stored tasks come from the StubServer's data for
        // this account.
        assertEquals(2, activity.homeViewState!!.approvalCount)
        assertEquals(5, Realm.getDefaultInstance().where(Task::class.java).findAll().size)
        val services = startedServices()
        // Each job arrives as its own intent: 103 under TasksIdToDelete, 105 in the
        // ActionBackupTask intent, and the failed queue's uuid in the AddUpload intent.
        assertEquals(listOf(103), services.first { it.hasExtra("TasksIdToDelete") }.getIntArrayExtra("TasksIdToDelete")!!.toList())
        assertEquals(listOf(105), services.first { it.action == "ActionBackupTask" }.getIntArrayExtra("TasksIdToBackup")!!.toList())
        assertEquals(listOf("failed"), services.first { it.action == "AddUpload" }.getStringArrayExtra("uuids")!!.toList())
        // This account never starts the monitor service; the next test's account does.
        assertTrue(services.none { it.component?.className?.endsWith("MonitorWebSocketService") == true })
    }

    @Test
    fun aMonitoredUserStartsTheMonitoring() {
        logIn("bob.ray@example.com", "bob-secret-2")
        launch()
        synced(activity)
        assertTrue(startedServices().any { it.component?.className?.endsWith("MonitorWebSocketService") == true })
    }

    @Test
    fun aPendingRecordingReopensTheRecorder() {
        logIn("ann.lee@example.com", "ann-secret-1")
        // A NOT_READY queue that already has a layer is a recording left unfinished.
        store(TaskQueue(uuid = "unfinished", userId = 1, uploadStatus = UploadStatus.NOT_READY.value,
            layers = RealmList<Layer>().apply { add(Layer(0, 0, 0, 1000)) }))
        launch()
        synced(activity)
        // Playback stops before the recorder opens.
        assertTrue(startedServices().any { it.action == "Invalidate" })
    }

    @Test
    fun theSyncErrorMapping() {
        logIn("ann.lee@example.com", "ann-secret-1")
        launch()
        synced(activity)
        // The errors are fed straight to the activity instead of coming from a real sync, and each
        // snackbar is read after a short wait.
        activity.notifyAuthorTasksSyncError(ErrorMessage(602, 602, "timeout"))
        runFor(100)
        assertEquals(activity.getString(R.string.sync_failed_timeout), snackbarText())
        activity.notifyAuthorTasksSyncError(ErrorMessage(601, 601, "no internet"))
        runFor(100)
        assertEquals(activity.getString(R.string.sync_failed_no_connection), snackbarText())

        // Its action syncs again: with the server gone, the answer is the no-connection message.
        server.close()
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The test waits for the presenter's syncing flag to clear, then for the new snackbar.
        runUntil { !activity.homePresenter.syncing }
        runFor(100)
        assertEquals(activity.getString(R.string.sync_failed_no_connection), snackbarText())
    }

    // 3. The security PIN lock.
    private fun launchLocked(): HomeActivity {
        // The PIN is put on user 1's server record before login, so the stored user has one.
        server.users().first { it.getInt("id") == 1 }.put("securityPin", "1234")
        logIn("ann.lee@example.com", "ann-secret-1")
        // The app comes to the foreground (what the process lifecycle reports at a start).
        (app as com.garmevex.dictate.TproApplication).onMoveToForeground()
        launch()
        synced(activity)
        // The lock counts as ready once the PIN view is visible.
        runUntil { activity.findViewById<View>(R.id.pinView).visibility == View.VISIBLE }
        return activity
    }

    /**
     * True only while both the PIN field and the forgot-PIN button are visible.
     */
    private fun pinShown() = listOf(R.id.pinView, R.id.forgotSecurityPinButton).all { activity.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun aReturnToTheRunningAppAsksForThePinAgain() {
        launchLocked()
        // The lock names the stored account by its email at the end of the continue-as text.
        assertTrue(activity.findViewById<TextView>(R.id.continueAsTextView).text.endsWith("ann.lee@example.com"))
        enterPin("1234")
        runUntil { activity.findViewById<View>(R.id.lockView).visibility == View.GONE }

        // Stopping, reporting the foreground, then restarting and resuming must bring the lock
        // back.
        controller.pause().stop()
        (app as com.garmevex.dictate.TproApplication).onMoveToForeground()
        controller.restart().resume()
        runUntil { pinShown() }
        // A wrong PIN shakes the lock and waits before the next may be typed; the right one unlocks.
        enterPin("9999")
        // A wrong PIN disables the field at once, and after runFor(600) it is enabled again.
        assertFalse(activity.findViewById<View>(R.id.pinView).isEnabled)
        runFor(600)
        assertTrue(activity.findViewById<View>(R.id.pinView).isEnabled)
        enterPin("1234")
        runUntil { activity.findViewById<View>(R.id.lockView).visibility == View.GONE }
    }

    @Test
    fun thePinAttemptsRule() {
        launchLocked()
        // Five wrong PINs are counted, each waiting before the next may be typed...
        repeat(5) {
            enterPin("9999")
            // Each wrong attempt gets runFor(1100), so the field is enabled again before the next
            // one.
            runFor(1100)
            assertTrue(activity.findViewById<View>(R.id.pinView).isEnabled)
        }
        // Five wrong attempts still leave the user on the home screen.
        assertEquals(R.id.homeFragment, navController.currentDestination?.id)
        // ...and the one after them removes the PIN and logs out, with its alert.
        enterPin("9999")
        runUntil { navController.currentDestination?.id == R.id.warningDialog }
        // The warning dialog sits on top of the login screen it logged out to.
        assertTrue(navController.previousBackStackEntry?.destination?.id == R.id.authFragment)
        // The sixth wrong PIN clears the PIN on the server and the valid user in Realm.
        assertTrue(server.users().first { it.getInt("id") == 1 }.isNull("securityPin"))
        assertNull(Realm.getDefaultInstance().loadValidUser())
        assertEquals(activity.getString(R.string.maximum_security_pin_attempts_exceeded),
            navController.currentBackStackEntry?.arguments?.getString("description"))
    }

    @Test
    fun forgotPinRemovesThePinAndLogsOut() {
        launchLocked()
        activity.findViewById<View>(R.id.forgotSecurityPinButton).performClick()
        runUntil { navController.currentDestination?.id == R.id.warningDialog }
        assertEquals(activity.getString(R.string.you_have_been_logged_out_pin_removed),
            navController.currentBackStackEntry?.arguments?.getString("title"))
        // Forgetting the PIN leaves no valid user stored, as in the attempts rule.
        assertNull(Realm.getDefaultInstance().loadValidUser())
    }

    // 4. The logged-out paths.
    @Test
    fun aRefusedTokenSavesTheRecordingAsDraftAndOpensTheLogin() {
        val login = logIn("ann.lee@example.com", "ann-secret-1")
        launch()
        synced(activity)
        // Its result is dropped, so the check at the end looks only at intents started after this
        // point.
        startedServices()
        server.revokeToken(login.user.token)
        // Once the token is revoked, the flag is cleared and the test waits for the login screen.
        activity.setUserInteracted(false)
        runUntil { navController.currentDestination?.id == R.id.authFragment }
        // The draft must be saved with Notify set to false.
        assertTrue(startedServices().any { it.action == "SaveDraft" && !it.getBooleanExtra("Notify", true) })
    }

    @Test
    fun aRefusedTokenWithoutDraftsOnlyOpensTheLogin() {
        val login = logIn("bob.ray@example.com", "bob-secret-2")
        launch()
        synced(activity)
        startedServices()
        server.revokeToken(login.user.token)
        activity.setUserInteracted(false)
        runUntil { navController.currentDestination?.id == R.id.authFragment }
        // This account leaves no SaveDraft intent at all.
        assertTrue(startedServices().none { it.action == "SaveDraft" })
    }

    // 5. Finishing the login through the login screen closes it, rebuilds the tabs and syncs with the
    // current push token (the login screen deleted the one read at the start).
    @Test
    fun loggingInThroughTheLoginScreenOpensTheHome() {
        launch()
        runUntil { navController.currentDestination?.id == R.id.authFragment }
        // JobScheduler runs no job under Robolectric: the login screen's token deletion runs here.
        DeleteFirebaseTokenService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(DeleteFirebaseTokenService(), Intent())
        activity.findViewById<TextInputLayout>(R.id.emailTextInputLayout).editText!!.setText("ann.lee@example.com")
        activity.findViewById<TextInputLayout>(R.id.passwordTextInputLayout).editText!!.setText("ann-secret-1")
        activity.findViewById<View>(R.id.okButton).performClick()
        // The test waits for both the home destination and an email in the view state, then for
        // the sync to end.
        runUntil { navController.currentDestination?.id == R.id.homeFragment && activity.homeViewState?.email != null }
        runUntil { !activity.homePresenter.syncing }
        assertEquals(2, activity.homeViewState!!.approvalCount)
        val token = FirebaseMessaging.getInstance().getToken().result
        // The server's device records must include the push token Firebase reports now.
        assertTrue(server.list("devices").objects().any { it.optString("pushToken") == token })
    }

    // 6. The certificate step.
    private fun certificateDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull()

    @Test
    fun onTheStubServerTheAppGoesOnToSync() {
        logIn("ann.lee@example.com", "ann-secret-1")
        launch()
        synced(activity)
        // On the StubServer the app goes straight on to sync, and no AlertDialog is ever shown.
        assertNull(certificateDialog())
    }

    @Test
    fun aFailedCertificateDownloadOnProductionShowsItsRetryDialog() {
        // The production address is set with no user logged in; the test expects the certificate
        // download to fail and the retry dialog to carry the failed-download message.
        serverAddress = PRODUCTION_SERVER_ADDRESS
        launch()
        runUntil { certificateDialog() != null }
        assertEquals(activity.getString(R.string.failed_download_certificate),
            certificateDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    // 7. The in-app update check.
    @Test
    fun theUpdateScreenOpensOnlyWhenTheStoreHasAnUpdate() {
        launch()
        runFor(200)
        // In this setup the activity's update manager is a FakeAppUpdateManager, which reports no
        // update at launch.
        val store = activity.appUpdateManager as FakeAppUpdateManager
        assertFalse(store.isImmediateFlowVisible)
        store.setUpdateAvailable(2)
        // A pause and resume is what lets the activity see the update just made available.
        controller.pause().resume()
        runUntil { store.isImmediateFlowVisible }
    }

    // 8. Device validation, Intercom, the push token.
    @Test
    fun theDeviceStatusAndTheRootFlagReachTheServerWithTheSync() {
        // The original su paths are kept so the finally block can restore them.
        val suPaths = CommonUtils.suPaths
        val su = File.createTempFile("su-binary", null)
        // Pointing the root check at a file that really exists makes the device count as rooted,
        // and genuine false makes the validator reject it.
        CommonUtils.suPaths = listOf(su.path)
        DeviceValidator.genuine = false
        try {
            launchAs()
            val device = server.list("devices").objects().first { it.optString("pushToken") == activity.firebaseToken }
            // The server's device record for this push token must show INVALID status and the
            // rooted flag.
            assertEquals(listOf("INVALID", true), listOf(device.getString("deviceStatus"), device.getBoolean("rooted")))
        } finally {
            CommonUtils.suPaths = suPaths
            su.delete()
            // The device status lives in a singleton, so it is reset to VALID for the tests that
            // follow.
            DeviceStatusSingleton.setDeviceStatus(DeviceStatus.VALID)
        }
    }

    @Test
    fun anIntercomUserIsRegisteredAndThePushTokenReachesTheServer() {
        logIn("bob.ray@example.com", "bob-secret-2")
        launch()
        synced(activity)
        // Intercom is registered with the account id 2 as text.
        assertEquals("2", Intercom.client().registration?.userId)
        val token = activity.firebaseToken
        assertTrue(token.isNotEmpty())
        assertTrue(server.list("devices").objects().any { it.optString("pushToken") == token })
    }

    // 9. Playback from the list, messages for other screens, settings and back.
    @Test
    fun playbackFromTheListStartsThePlaybackService() {
        logIn("ann.lee@example.com", "ann-secret-1")
        launch()
        synced(activity)
        startedServices()
        // Task 101 is read from Realm and marked INIT before playback is toggled.
        val task = Realm.getDefaultInstance().where(Task::class.java).equalTo("id", 101).findFirst()!!
        task.playPauseStatus = PlayPauseStatus.INIT.value
        activity.togglePlayback(1, 0, task)
        val start = startedServices().first { it.action == "StartPlayback" }
        assertEquals(101, start.getIntExtra("taskId", -1))
        // The audio path must end with task 101's own file under the audio folder.
        assertTrue(start.getStringExtra("AbsoluteAudioPath")!!.endsWith("/audio/task-101.mp3"))
    }

    @Test
    fun theMessagesOfOtherScreensShowAsSnackbars() {
        launch()
        runFor(200)
        // The messages are called straight on the activity, and each snackbar is read after a
        // wait.
        activity.showDraftDeleted()
        runFor(100)
        assertEquals(activity.getString(R.string.draft_task_deleted), snackbarText())
        activity.showTaskDiscarded()
        runFor(600)
        assertEquals(activity.getString(R.string.task_discarded), snackbarText())
    }

    /** Taps the up arrow of the toolbar the screen shows. */
    private fun tapUp(toolbarId: Int) {
        // The navigation icon appears only once the toolbar is shown, so the test waits for it.
        runUntil { activity.findViewById<Toolbar>(toolbarId)?.navigationIcon != null }
        // The up button has no id, so it is found as the ImageButton child whose content
        // description equals the toolbar's navigation description.
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        (0 until toolbar.childCount).map(toolbar::getChildAt)
            .first { it is ImageButton && it.contentDescription == toolbar.navigationContentDescription }.performClick()
    }

    @Test
    fun theUpArrowsOfSettingsAndTaskHistoryReturnHome() {
        launchAs()
        runFor(500)
        activity.findViewById<View>(R.id.configButton).performClick()
        runUntil { navController.currentDestination?.id == R.id.settingsFragment }
        tapUp(R.id.settingsToolbar)
        // After going up, the home views return, and the history button is waited for before it is
        // clicked.
        runUntil { activity.findViewById<View>(R.id.taskHistoryButton) != null }
        activity.findViewById<View>(R.id.taskHistoryButton).performClick()
        runUntil { navController.currentDestination?.id == R.id.taskHistoryFragment }
        tapUp(R.id.toolbar)
        runUntil { navController.currentDestination?.id == R.id.homeFragment }
        runFor(500)
    }

    // 10. The try-again button syncs again.
    @Test
    fun tryAgainSyncsAgain() {
        logIn("ann.lee@example.com", "ann-secret-1")
        launch()
        synced(activity)
        activity.findViewById<View>(R.id.tryAgainButton).performClick()
        // The syncing flag turns true at the tap itself, before any wait.
        assertTrue(activity.homePresenter.syncing)
        runUntil { !activity.homePresenter.syncing }
        // After a successful sync the offline-mode text is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offlineModeTextView).visibility)
    }
}
