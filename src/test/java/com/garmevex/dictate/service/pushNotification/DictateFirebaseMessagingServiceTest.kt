/*
 * Tests how DictateFirebaseMessagingService handles incoming pushes and new tokens, using one
 * service instance built under Robolectric and a StubServer that records device registrations.
 * setUp fixes ANDROID_ID to device-7 so that registered() can find this device's entry in the
 * server's devices list. Posted notifications are read through the NotificationManager shadow.
 * Tests that need a signed-in user call login() first, and withNoUserTheTokenIsNotSent depends on
 * no login being made in that test.
 */
package com.garmevex.dictate.service.pushNotification

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.StubServer.Companion.objects

@RunWith(RobolectricTestRunner::class)
class DictateFirebaseMessagingServiceTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(DictateFirebaseMessagingService::class.java).create().get()

    @Before
    fun setUp() {
        serverAddress = server.address
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    private fun login() =
        AuthRepository(OkHttpClientManager()).login("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)

    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun registered(): JSONObject? = server.list("devices").objects().firstOrNull { it.optString("deviceId") == "device-7" }

    @Test
    fun anIntercomPushGoesToIntercom() {
        login()
        // A push whose receiver is intercom_sdk must give exactly one notification and start no
        // service.
        service.onMessageReceived(RemoteMessage(mapOf("receiver" to "intercom_sdk", "message" to "Hello")))
        assertEquals(1, notifications().size)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aTextPushIsShown() {
        // A notification payload with no data is shown, with its body as the content text.
        service.onMessageReceived(RemoteMessage(emptyMap(), "m-1", RemoteMessage.Notification("Dictate", "Your document is ready")))
        assertEquals("Your document is ready", shadowOf(notifications().single()).contentText)
    }

    @Test
    fun aNewTokenIsRegisteredForTheUserAndDevice() {
        login()
        service.onNewToken("token-2")
        // The loop polls the server for up to 10 seconds, idling the main looper between checks so
        // posted work can run, and check fails the test once the deadline has passed.
        val end = System.currentTimeMillis() + 10_000
        while (registered() == null) {
            check(System.currentTimeMillis() < end) { "The token was not registered" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The device entry must carry the new token, user 1 and the app's package id.
        assertEquals(listOf("token-2", 1, "com.garmevex.cappagh.dictate"),
            registered()!!.let { listOf(it.getString("pushToken"), it.getInt("userId"), it.getString("appId")) })
        // The same token must also be handed to IntercomPushClient.
        assertEquals("token-2", IntercomPushClient.pushToken)
    }

    @Test
    fun withNoUserTheTokenIsNotSent() {
        val devices = server.list("devices").length()
        service.onNewToken("token-3")
        // A fixed wait gives any request time to arrive, after which the device count must be
        // unchanged.
        Thread.sleep(200)
        assertEquals(devices, server.list("devices").length())
        assertNull(registered())
    }
}
