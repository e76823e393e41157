package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.SecurityPinRepository
import com.garmevex.dictate.rules.domain.repository.SettingsRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.repository.matchSecurityPin
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null
    private val authRepository = AuthRepository(OkHttpClientManager())

    private val view = object : SettingsPresenter.SettingsView, RegisterSecurityPinPresenter.RegisterSecurityPinView {
        override fun systemVersion() = "35"
        override fun estimateAppFileSize() = 2048L
        override fun getAppInfo() = Pair("1.16.2", "com.example.dictation")
        override fun ready() = true
        override fun pushToken() = "push-token-of-ann"
        override fun showLoading() { events += "loading" }
        override fun showSyncError() { events += "syncError" }
        override fun showSettings() { events += "settings" }
        override fun showUserLoadError() { events += "loadError" }
        override fun showInvalidToken() { events += "invalidToken" }
        override fun showUserLogout() { events += "logout" }
        override fun showUserLogoutError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "logoutError"
        }
        override fun showUpdateDone() { events += "updated" }
        override fun onSecurityPinUpdated() { events += "pinUpdated" }
    }

    private fun settingsPresenter() =
        SettingsPresenter(SettingsRepository(OkHttpClientManager(), authRepository)).apply { attachView(view) }

    private fun serverUser() = server.users().first { it.getInt("id") == 1 }

    private fun validUser(): User? = Realm.getDefaultInstance().loadValidUser()

    @Before
    fun setUp() {
        serverAddress = server.address
        authRepository.login("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    @Test
    fun theSettingsComeFromTheServerAndTheDeviceIsReported() {
        serverUser().put("priority", 3)
        val presenter = settingsPresenter()
        presenter.loadSettings(forceFetch = false)
        assertEquals(listOf("loading", "settings"), awaitEvents(events, 2))
        assertEquals(listOf(3, "Cardiology", "Referral letter"),
            listOf(presenter.user!!.priority, presenter.user!!.group?.name, presenter.user!!.documentType?.title))
        val end = System.currentTimeMillis() + 10_000
        while (server.list("devices").getJSONObject(0).optString("appVersion").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(listOf("1.16.2", 2048, 1), server.list("devices").getJSONObject(0).let {
            listOf(it.getString("appVersion"), it.getInt("appFileSize"), it.getInt("userId"))
        })
    }

    @Test
    fun aToggleChangedIsThereOnTheNextLoad() {
        val presenter = settingsPresenter()
        presenter.loadSettings(forceFetch = false)
        awaitEvents(events, 2)
        presenter.toggleReceiveNotifications()
        awaitEvents(events, 3)
        presenter.toggleConfirmUpload()
        assertEquals(listOf("loading", "settings", "updated", "updated"), awaitEvents(events, 4))

        val next = settingsPresenter()
        next.loadSettings(forceFetch = true)
        awaitEvents(events, 5)
        assertEquals(listOf(false, true), listOf(next.user!!.userSettings!!.notifyPendingApproval, next.user!!.confirmUploadEnabled))
        assertFalse(serverUser().getJSONObject("settings").getBoolean("notifyPendingApproval"))
    }

    @Test
    fun logoutTellsTheServerAndClearsTheLocalUserAndToken() {
        val token = validUser()!!.token
        settingsPresenter().logOutUser()
        assertEquals(listOf("logout"), awaitEvents(events, 1))
        assertNull(validUser())
        assertEquals(0, server.list("devices").length())

        // The server no longer takes the old token.
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = 1, email = "ann.lee@example.com", token = token)) }
        settingsPresenter().loadSettings(forceFetch = true)
        assertEquals(listOf("logout", "invalidToken"), awaitEvents(events, 2))
    }

    @Test
    fun aLogoutThatFailsOffersItsError() {
        serverAddress = "http://dictate.invalid"
        settingsPresenter().logOutUser()
        assertEquals(listOf("logoutError"), awaitEvents(events, 1))
        assertEquals(601, error!!.code)
        assertTrue(validUser()!!.token.isNotEmpty())
    }

    @Test
    fun aPinSetIsThenMatchedAndDeleted() {
        val presenter = RegisterSecurityPinPresenter(SecurityPinRepository(OkHttpClientManager())).apply { attachView(view) }
        presenter.updateSecurityPin("4321")
        assertEquals(listOf("pinUpdated"), awaitEvents(events, 1))
        assertTrue(matchSecurityPin("4321"))
        assertFalse(matchSecurityPin("1234"))
        assertEquals("4321", serverUser().getString("securityPin"))

        presenter.deleteCurrentSecurityPin()
        awaitEvents(events, 2)
        assertFalse(matchSecurityPin("4321"))
        assertTrue(serverUser().isNull("securityPin"))
        assertNull(validUser()!!.securityPin)
    }
}
