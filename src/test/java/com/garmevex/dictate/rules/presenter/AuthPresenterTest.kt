package com.garmevex.dictate.rules.presenter

import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.ContactMailRepository
import com.garmevex.dictate.rules.domain.repository.SignatureRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.util.Base64

/** Waits (running the main looper) until the view has heard `count` events. */
fun awaitEvents(events: List<String>, count: Int): List<String> {
    val end = System.currentTimeMillis() + 10_000
    while (events.size < count) {
        check(System.currentTimeMillis() < end) { "Still waiting; heard $events" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return events
}

@RunWith(RobolectricTestRunner::class)
class AuthPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var loaded: User? = null
    private var loadedFlags: List<Any> = emptyList()
    private var error: ErrorMessage? = null

    private val authPresenter = AuthPresenter(AuthRepository(OkHttpClientManager()))
    private val contactMailPresenter = ContactMailPresenter(ContactMailRepository(OkHttpClientManager()))
    private val signaturePresenter = SignaturePresenter(SignatureRepository(OkHttpClientManager()))

    private val view = object : AuthPresenter.AuthView, ContactMailPresenter.ContactMailView, SignaturePresenter.SignatureView {
        override fun ready() = true
        override fun onUserLoaded(
            user: User, password: String, intercomHMAC: String, isMultiline: Boolean, hasProductsReferral: Boolean,
            productsReferralCodeLength: Int, hasNoEdition: Boolean, runningTranscription: Boolean, isMultiSites: Boolean) {
            loaded = user
            loadedFlags = listOf(password, intercomHMAC.isNotEmpty(), isMultiline, productsReferralCodeLength, runningTranscription)
            events += "loaded"
        }
        override fun showEulaFragment() { events += "eula" }
        override fun showContactMailFragment() { events += "contactMail" }
        override fun showSignatureFragment() { events += "signature" }
        override fun showNoUser() { events += "noUser" }
        override fun showInvalidField() { events += "invalidField" }
        override fun showError(errorMessage: ErrorMessage, runningTranscription: Boolean) {
            error = errorMessage
            events += "error biometric=$runningTranscription"
        }
        override fun notifyWaitingNetwork() { events += "waiting" }
        override fun notifyRetry(attempt: Int) { events += "retry $attempt" }
        override fun onUserContactMailSaved() { events += "contactMailSaved" }
        override fun onUserContactMailUpdateError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "contactMailError"
        }
        override fun onSignatureUpdateSaved() { events += "signatureSaved" }
        override fun onSignatureUpdateError(errorMessage: ErrorMessage) { events += "signatureError" }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        authPresenter.attachView(view)
        contactMailPresenter.attachView(view)
        signaturePresenter.attachView(view)
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    private fun validUser(): User? = Realm.getDefaultInstance().loadValidUser()

    private fun serverUser(id: Int) = server.users().first { it.getInt("id") == id }

    @Test
    fun aLoginStoresTheUserWithItsTokenAndHandsItOn() {
        authPresenter.requestAuth("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
        assertEquals(listOf("loaded"), awaitEvents(events, 1))
        assertEquals(listOf("ann-secret-1", true, false, 0, false), loadedFlags)
        val stored = validUser()!!
        assertEquals(listOf(1, "ann.lee@example.com", "Cardiology", "ann.office@example.com"),
            listOf(stored.id, stored.email, stored.group?.name, stored.userSettings?.contactEmailAddress))
        assertTrue(stored.token.isNotEmpty())
    }

    @Test
    fun theServerRefusesAWrongPasswordAndNothingIsStored() {
        authPresenter.requestAuth("ann.lee@example.com", "wrong", "Pixel", "com.example.clinic.dictate", true)
        assertEquals(listOf("error biometric=true"), awaitEvents(events, 1))
        assertEquals(listOf(401, 401, "Invalid e-mail or password"), listOf(error!!.code, error!!.statusCode, error!!.message))
        assertNull(validUser())
    }

    @Test
    fun theStepsTheServerAsksForComeInOrderAndReachTheServer() {
        authPresenter.requestAuth("bob.ray@example.com", "bob-secret-2", "Pixel", "com.example.clinic.dictate", false)
        awaitEvents(events, 1)
        authPresenter.onEulaAccepted()
        awaitEvents(events, 2)
        assertTrue(serverUser(2).getBoolean("eulaAccepted"))

        contactMailPresenter.updateContactMail("bob.office@example.com")
        awaitEvents(events, 3)
        assertEquals("bob.office@example.com", serverUser(2).getJSONObject("settings").getString("contactEmailAddress"))
        assertEquals("bob.office@example.com", validUser()!!.userSettings?.contactEmailAddress)
        authPresenter.goToNextScreen()

        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGD4DwABBAEAwS2OUAAAAABJRU5ErkJggg==")
        signaturePresenter.updateSignature(File.createTempFile("signature", ".png").apply { writeBytes(png) })
        awaitEvents(events, 5)
        assertEquals(Base64.getEncoder().encodeToString(png), serverUser(2).getString("signature"))
        authPresenter.goToNextScreen()

        assertEquals(listOf("eula", "contactMail", "contactMailSaved", "signature", "signatureSaved", "loaded"), awaitEvents(events, 6))
        assertEquals(listOf("bob-secret-2", true, true, 6, false), loadedFlags)
    }

    @Test
    fun withoutANetworkTheLoginWaitsAndTriesAgain() {
        serverAddress = "http://dictate.invalid"
        authPresenter.requestAuth("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
        awaitEvents(events, 1)
        serverAddress = server.address
        assertEquals(listOf("waiting", "retry 1", "retry 0", "loaded"), awaitEvents(events, 4))
    }

    @Test
    fun aRejectedEulaEndsTheLogin() {
        authPresenter.requestAuth("bob.ray@example.com", "bob-secret-2", "Pixel", "com.example.clinic.dictate", false)
        awaitEvents(events, 1)
        authPresenter.onEulaRejected()
        val end = System.currentTimeMillis() + 10_000
        while (validUser() != null && System.currentTimeMillis() < end) Thread.sleep(10)
        assertNull(validUser())
        authPresenter.goToNextScreen()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("eula"), events)
    }

    @Test
    fun aTokenTheServerNoLongerKnowsGets401() {
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = 1, email = "ann.lee@example.com", token = "forgotten")) }
        contactMailPresenter.updateContactMail("ann.home@example.com")
        assertEquals(listOf("contactMailError"), awaitEvents(events, 1))
        assertEquals(401, error!!.code)
        assertEquals("ann.office@example.com", serverUser(1).getJSONObject("settings").getString("contactEmailAddress"))
    }
}
