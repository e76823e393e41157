package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.HomeRepository
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.repository.SecurityPinRepository
import com.garmevex.dictate.rules.domain.repository.SettingsRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.rules.helper.HomeViewState
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.StubServer.Companion.objects

/** The home screen's sync and security PIN against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomePresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var state: HomeViewState? = null
    private var starting = true

    private val authRepository = AuthRepository(OkHttpClientManager())
    private val presenter = HomePresenter(
        HomeRepository(OkHttpClientManager()),
        SettingsRepository(OkHttpClientManager(), authRepository),
        QueueRepository(OkHttpClientManager()),
        SecurityPinRepository(OkHttpClientManager()),
        authRepository
    )

    private val view = object : HomePresenter.HomeView {
        override fun ready() = true
        override fun notifySynchronizing() { events += "synchronizing" }
        override fun notifyAuthorTasksSynchronized() { events += "tasks synchronized" }
        override fun notifySyncUserSettingsRetry(retryCount: Int) {}
        override fun notifySyncUserSettingsWaitingNetwork() {}
        override fun notifyAuthorTasksSyncError(errorMessage: ErrorMessage) { events += "sync error ${errorMessage.code}" }
        override fun notifyCrashlyticsUserSignUp(user: User) {}
        override fun notifyCrashlyticsNoValidUserFound() {}
        override fun notifyTasksToDelete(taskIds: Array<Int>) { events += "delete ${taskIds.toList()}" }
        override fun notifyTasksToBackup(taskIds: Array<Int>) { events += "backup ${taskIds.toList()}" }
        override fun notifyUserSettingsChanged(homeViewState: HomeViewState) {
            state = homeViewState
            events += "settings changed"
        }
        override fun notifyUserSettingsSynchronized(homeViewState: HomeViewState) {
            state = homeViewState
            events += "settings synchronized"
        }
        override fun notifyOldApp() {}
        override fun onInvalidToken() { events += "invalid token" }
        override fun showNoUserFound(deletedPIN: Boolean, excessPINAttempts: Boolean) { events += "no user $deletedPIN $excessPINAttempts" }
        override fun pendentTaskFound(uuid: String) { events += "pendent $uuid" }
        override fun uploadErrorTasksFound(uuidList: List<String>) { events += "upload errors $uuidList" }
        override fun removeInvalidPendentTasks(list: List<String>) {}
        override fun systemVersion() = "35"
        override fun getAppInfo() = Pair("1.16.2", "com.garmevex.cappagh.dictate")
        override fun estimateAppFileSize() = 1024L
        override fun onRootDevice() = false
        override fun onStartApp() = starting.also { starting = false }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        presenter.attachView(view)
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    private fun logIn(email: String, password: String) = authRepository.login(email, password, "Pixel", "com.example.clinic.dictate", false)!!

    private fun store(uuid: String, idAtServer: Int, uploadStatus: UploadStatus, layers: Int = 1) {
        Realm.getDefaultInstance().apply {
            executeTransaction {
                it.copyToRealmOrUpdate(TaskQueue(uuid = uuid, idAtServer = idAtServer, userId = 1, uploadStatus = uploadStatus.value,
                    layers = RealmList<Layer>().apply { repeat(layers) { add(Layer(it, 0, 0, 1000)) } }))
            }
            close()
        }
    }

    @Test
    fun aSyncStoresTheTasksAndSaysWhatTheDeviceDropsBacksUpAndSendsAgain() {
        logIn("ann.lee@example.com", "ann-secret-1")
        store("kept-103", 103, UploadStatus.UPLOADED)
        store("kept-105", 105, UploadStatus.UPLOADED)
        store("failed", 0, UploadStatus.UPLOAD_ERROR)
        store("unfinished", 0, UploadStatus.NOT_READY)

        presenter.sync("push-token-1")

        assertEquals(listOf("synchronizing", "settings synchronized", "delete [103]", "backup [105]", "upload errors [failed]",
            "pendent unfinished", "tasks synchronized"), awaitEvents(events, 7))
        assertEquals(listOf(0, "ann.lee@example.com", false, true, true, 2),
            state!!.run { listOf(securityPinLength, email, monitoring, draftEnabled, approvalEnabled, approvalCount) })
        assertEquals(5, Realm.getDefaultInstance().where(com.garmevex.dictate.rules.domain.model.Task::class.java).findAll().size)
        assertTrue(server.list("devices").objects().any { it.getString("pushToken") == "push-token-1" })

        // A later sync is a change of settings, and an unfinished recording is reported at start only.
        events.clear()
        presenter.sync("")
        assertEquals("settings changed", awaitEvents(events, 6)[1])
        assertTrue(events.none { it.startsWith("pendent") })
    }

    @Test
    fun aMonitoredUserIsMonitored() {
        logIn("bob.ray@example.com", "bob-secret-2")
        presenter.sync("")
        awaitEvents(events, 5)
        assertEquals(true, state!!.monitoring)
    }

    @Test
    fun aTokenTheServerRefusesEndsInTheInvalidTokenState() {
        server.revokeToken(logIn("ann.lee@example.com", "ann-secret-1").user.token)
        presenter.sync("")
        assertEquals(listOf("synchronizing", "invalid token"), awaitEvents(events, 2))
    }

    @Test
    fun withNobodyLoggedInTheLoggedOutStateShows() {
        presenter.sync("")
        assertEquals(listOf("no user false false"), awaitEvents(events, 1))
    }

    @Test
    fun aServerThatCannotBeReachedIsASyncError() {
        logIn("ann.lee@example.com", "ann-secret-1")
        server.close()
        presenter.sync("")
        assertEquals(listOf("synchronizing", "sync error 601"), awaitEvents(events, 2))
    }

    @Test
    fun removingThePinLogsOutAndHandsTheFlagOn() {
        server.users().first { it.getInt("id") == 1 }.put("securityPin", "1234")
        logIn("ann.lee@example.com", "ann-secret-1")
        assertTrue(presenter.matchSecurityPin("1234"))
        assertEquals(false, presenter.matchSecurityPin("4321"))

        presenter.removeSecurityPin(true, true)

        assertEquals(listOf("no user true true"), awaitEvents(events, 1))
        assertTrue(server.users().first { it.getInt("id") == 1 }.isNull("securityPin"))
        assertNull(Realm.getDefaultInstance().loadValidUser())
    }
}
