/*
 * Drives AuthPresenter and ContactMailPresenter against a StubServer through one view object,
 * which records each callback as a string in events and keeps the last error. Presenter results
 * reach the view through the main looper, so tests call awaitEvents, which idles that looper until
 * the expected count is heard or ten seconds pass. setUp points serverAddress at the stub and
 * attaches the view to both presenters; tearDown restores the address and closes the stub.
 */
package com.garmevex.dictate.rules.presenter

import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.ContactMailRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Waits (running the main looper) until the view has heard `count` events. */
fun awaitEvents(events: List<String>, count: Int): List<String> {
    // The ten-second deadline turns a hang into a failure whose message lists the events heard so
    // far.
    val end = System.currentTimeMillis() + 10_000
    while (events.size < count) {
        check(System.currentTimeMillis() < end) { "Still waiting; heard $events" }
        Thread.sleep(10)
        // Callbacks posted to the main looper run only when idle() is called, so without this step
        // the loop would never see new events.
        shadowOf(Looper.getMainLooper()).idle()
    }
    return events
}

@RunWith(RobolectricTestRunner::class)
class AuthPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null

    private val authPresenter = AuthPresenter(AuthRepository(OkHttpClientManager()))
    private val contactMailPresenter = ContactMailPresenter(ContactMailRepository(OkHttpClientManager()))

    /**
     * One object implements both view interfaces, so both presenters report into the same events
     * list and error field.
     */
    private val view = object : AuthPresenter.AuthView, ContactMailPresenter.ContactMailView {
        override fun ready() = true
        override fun onUserLoaded(
            user: User, password: String, intercomHMAC: String, isMultiline: Boolean, hasProductsReferral: Boolean,
            productsReferralCodeLength: Int, hasNoEdition: Boolean, runningTranscription: Boolean, isMultiSites: Boolean) {
            events += "loaded"
        }
        override fun showEulaFragment() { events += "eula" }
        override fun showContactMailFragment() { events += "contactMail" }
        override fun showSignatureFragment() { events += "signature" }
        override fun showNoUser() { events += "noUser" }
        override fun showInvalidField() { events += "invalidField" }
        override fun showError(errorMessage: ErrorMessage, runningTranscription: Boolean) {
            error = errorMessage
            // Putting the runningTranscription flag into the event text lets tests check it along
            // with the order.
            events += "error biometric=$runningTranscription"
        }
        override fun notifyWaitingNetwork() { events += "waiting" }
        override fun notifyRetry(attempt: Int) { events += "retry $attempt" }
        override fun onUserContactMailSaved() { events += "contactMailSaved" }
        override fun onUserContactMailUpdateError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "contactMailError"
        }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        authPresenter.attachView(view)
        contactMailPresenter.attachView(view)
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    /**
     * Reads the stub's own record of a user, so tests can see what the server holds after a call.
     */
    private fun serverUser(id: Int) = server.users().first { it.getInt("id") == id }

    @Test
    fun withoutANetworkTheLoginWaitsAndTriesAgain() {
        // A host name that cannot resolve makes the first login attempt fail as if there were no
        // network.
        serverAddress = "http://dictate.invalid"
        authPresenter.requestAuth("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
        awaitEvents(events, 1)
        // Once "waiting" has been heard, the address points at the stub again, so a later attempt
        // succeeds; the expected order is waiting, retry 1, retry 0, then loaded.
        serverAddress = server.address
        assertEquals(listOf("waiting", "retry 1", "retry 0", "loaded"), awaitEvents(events, 4))
    }

    @Test
    fun aTokenTheServerNoLongerKnowsGets401() {
        // The stored token is one the stub does not know, so the update comes back as 401.
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = 1, email = "ann.lee@example.com", token = "forgotten")) }
        contactMailPresenter.updateContactMail("ann.home@example.com")
        assertEquals(listOf("contactMailError"), awaitEvents(events, 1))
        assertEquals(401, error!!.code)
        // The refused update leaves the server's contact address at its earlier value.
        assertEquals("ann.office@example.com", serverUser(1).getJSONObject("settings").getString("contactEmailAddress"))
    }
}
