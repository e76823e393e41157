/*
 * Drives MonitorWebSocketService end to end under Robolectric. setUp points the app's global
 * server and monitor addresses at a fresh StubServer and MonitorServer, logs in, then creates and
 * starts the service. Each test sends one command through the monitor by way of command().
 * command() waits for the socket connection, reads the immediate acknowledgement, relays the
 * completion intent back into the service by hand, and then reads the final answer. tearDown
 * undoes setUp, so later tests see the default addresses again.
 */
package com.garmevex.dictate.service.websocket

import android.content.Intent
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.monitorAddress
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import monitorserver.MonitorServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MonitorWebSocketServiceTest {
    /**
     * Both servers are started as fields, so JUnit's new instance per test gives each test its own
     * pair.
     */
    private val server = StubServer().start()
    private val monitor = MonitorServer().start()
    /**
     * The global addresses are captured before setUp overwrites them, so tearDown can restore
     * them.
     */
    private val defaultAddress = serverAddress
    private val defaultMonitorAddress = monitorAddress
    private lateinit var service: ServiceController<MonitorWebSocketService>

    @Before
    fun setUp() {
        serverAddress = server.address
        monitorAddress = monitor.address
        // The login runs before the service is created. Its stored user's token is the one
        // command() expects the monitor to receive on connect.
        AuthRepository(OkHttpClientManager()).login("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
        service = Robolectric.buildService(MonitorWebSocketService::class.java).create()
        // The service is started with the StartWebSocket action and startId 1; the relayed result
        // later uses startId 2.
        service.withIntent(Intent("StartWebSocket")).startCommand(0, 1)
    }

    @After
    fun tearDown() {
        // The service is destroyed first, while the StubServer addresses are still in place, and
        // the servers are closed last.
        service.destroy()
        serverAddress = defaultAddress
        monitorAddress = defaultMonitorAddress
        monitor.close()
        server.close()
    }

    private fun validUser(): User = Realm.getDefaultInstance().loadValidUser()!!

    /** The monitor's command: acknowledged at once, then its result once the service is handed it. */
    private fun command(userId: Int, type: String): List<JSONArray> {
        // The connection must carry the stored user's token before any command is sent.
        assertEquals(validUser().token, monitor.awaitConnection(10_000))
        monitor.send("app:ws:send:req", JSONObject().put("userId", userId).put("type", type))
        val ack = monitor.awaitAnswer(10_000)!!
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 10_000
        // Robolectric records started services instead of running them, and nextStartedService
        // takes them off in order. Unrelated intents are dropped until one with the completion
        // action appears; if ten seconds pass first, check fails the test.
        var notify: Intent? = app.nextStartedService
        while (notify?.action != "NotifyActionCompleted") {
            check(System.currentTimeMillis() < end) { "No result from MonitorDataSender" }
            Thread.sleep(10)
            notify = app.nextStartedService
        }
        // The service only answers with the result once it is handed this intent, so the second
        // monitor answer is that result.
        service.withIntent(notify).startCommand(0, 2)
        return listOf(ack, monitor.awaitAnswer(10_000)!!)
    }

    @Test
    fun aCommandFromTheMonitorRunsAndItsResultGoesBack() {
        val (ack, result) = command(1, "SendLogs")
        assertEquals("Success: Command received", ack.getString(0))
        // The result's first element is an array holding the user id as text, the command type and
        // the outcome message.
        assertEquals(listOf("1", "SendLogs", "Success: Logs sent"), result.getJSONArray(0).let { a -> List(a.length()) { a.getString(it) } })
    }

    @Test
    fun anUnknownCommandIsRefused() {
        val (_, result) = command(1, "FormatDisk")
        assertEquals("Error: Unknown command FormatDisk", result.getJSONArray(0).getString(2))
    }

    @Test
    fun aCommandForAnotherUserIsNotRun() {
        // Id 1 succeeds in the first test, so id 2 is not the logged-in account, and the command
        // is answered with an error instead of being run.
        val (_, result) = command(2, "SendLogs")
        assertEquals("Error: User not found", result.getJSONArray(0).getString(2))
    }
}
