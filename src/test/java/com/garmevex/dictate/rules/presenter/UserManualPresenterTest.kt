/*
 * Exercises UserManualPresenter's download and list paths against a StubServer in a Robolectric
 * runtime. The view logs each callback as a string so tests can compare callback order, and
 * downloads go to a temporary directory made for this instance. Login state comes from
 * AuthRepository: logIn() signs a server account in before a download, and the list test logs out
 * first so the presenter has no token.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.UserManual
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.UserManualRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UserManualPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null
    /**
     * A new temporary directory is made for each instance, so a file left behind by one test
     * cannot make another test's exists check pass.
     */
    private val dir: File = Files.createTempDirectory("manuals").toFile()

    private val presenter = UserManualPresenter(UserManualRepository(OkHttpClientManager()))

    private val view = object : UserManualPresenter.UserManualView {
        override fun onDownloadStarted(userManual: UserManual) { events += "started ${userManual.filename}" }
        override fun onDownloadUserManualCompleted(userManual: UserManual) { events += "completed ${userManual.filename}" }
        override fun onDownloadUserManualError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "error"
        }
        override fun showUserManuals(userManuals: List<UserManual>) { events += "manuals" }
        override fun showInvalidToken() { events += "invalidToken" }
        override fun ready() = true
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

    private fun logIn() {
        AuthRepository(OkHttpClientManager()).login("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
    }

    @Test
    fun aFailedDownloadShowsItsError() {
        logIn()
        // gone.pdf is a manual the server does not have, so the download reports started and then
        // fails.
        presenter.startUserManualDownload(UserManual("Gone", "gone.pdf", Date()), dir)
        assertEquals(listOf("started gone.pdf", "error"), awaitEvents(events, 2))
        // The server's 404 reaches the view as statusCode, and no partial file may remain in the
        // directory.
        assertEquals(404, error!!.statusCode)
        assertTrue(!File(dir, "gone.pdf").exists())
    }

    @Test
    fun withoutALoginTheListAsksForIt() {
        // Logging out first leaves no token, so the list request ends in showInvalidToken instead
        // of showUserManuals.
        AuthRepository(OkHttpClientManager()).logOut()
        presenter.loadUserManuals(true)
        assertEquals(listOf("invalidToken"), awaitEvents(events, 1))
    }
}
