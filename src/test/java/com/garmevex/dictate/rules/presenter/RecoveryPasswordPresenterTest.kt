/*
 * Checks password recovery against a local server. An address with no account must produce one
 * view error carrying the server's code and message, and no recovery mail may be recorded.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.repository.RecoveryPasswordRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class RecoveryPasswordPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private val presenter = RecoveryPasswordPresenter(RecoveryPasswordRepository(OkHttpClientManager())).apply {
        attachView(object : RecoveryPasswordPresenter.RecoveryPasswordView {
            override fun ready() = true
            override fun showError(errorMessage: ErrorMessage) { events += "${errorMessage.code} ${errorMessage.message}" }
            override fun showRecoverySent(email: String?) { events += "sent: $email" }
        })
    }

    /**
     * Property initializers and init run in declaration order, so the presenter above is built
     * before serverAddress points at the local server; the address is still set before any test
     * method runs.
     */
    init {
        serverAddress = server.address
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    // A known address: LoginJobsTest.passwordRecoveryAsksForAnAddressAndTheServerSendsTheMail.
    @Test
    fun anUnknownAddressGetsTheServersAnswerAndNoMail() {
        presenter.recoveryUser("nobody@example.com")
        assertEquals(listOf("404 There is no account with the e-mail address nobody@example.com"), awaitEvents(events, 1))
        // The server's list of recovery mails must still be empty.
        assertEquals("[]", server.list("recoveryMails").toString())
    }
}
