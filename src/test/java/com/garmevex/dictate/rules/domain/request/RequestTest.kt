/*
 * Exercises the request layer against a local StubServer: how failures map to error codes, how the
 * global serverAddress decides the environment, deleting a push token, and downloading the server
 * certificate. Each test object starts its own stub and points serverAddress at it in init.
 * tearDown puts the earlier address back and closes the stub, so the global setting does not carry
 * over into later tests.
 */
package com.garmevex.dictate.rules.domain.request

import com.garmevex.dictate.certificate.CertificateDownloader
import com.garmevex.dictate.rules.domain.repository.PushTokenRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    private val server = StubServer().start()
    /**
     * Property initializers and init blocks run in the order they are written, so this reads the
     * address as it stood before init points it at the stub.
     */
    private val defaultAddress = serverAddress

    init {
        serverAddress = server.address
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    @Test
    fun failuresMapToTheCodesTheScreensShow() {
        // Each failure kind gets its own code: a timeout gives 602, an unknown host 601, and any
        // other IOException or other exception gives 600.
        assertEquals(602, errorMessageOf(SocketTimeoutException("slow")).code)
        assertEquals(601, errorMessageOf(UnknownHostException("app.example")).code)
        assertEquals(600, errorMessageOf(IOException("reset")).code)
        assertEquals(600, errorMessageOf(IllegalStateException("bad answer")).code)

        val refused = try {
            // A PUT to the EULA endpoint with a bearer token the stub never issued; send throws
            // RequestException, so reaching the null branch would make refused!! fail.
            OkHttpClientManager().getInstance().send(buildRequest(URL.value(URL.EULA), mapOf("Authorization" to bearer("unknown")))
                .put(JSONObject().put("accepted", true).toRequestBody()).build())
            null
        } catch (e: RequestException) {
            e.errorMessage
        }
        // For an HTTP refusal, code and statusCode both hold the status, unlike a mapped body,
        // where code comes from the JSON.
        assertEquals(listOf(401, 401, "Invalid token"), listOf(refused!!.code, refused.statusCode, refused.message))
    }

    @Test
    fun theServerAddressSettingDecidesTheEnvironment() {
        assertTrue(URL.value(URL.AUTH).startsWith(server.address))
        assertFalse(isServerAddressProductionOrRocks())
        // The rocks address counts as rocks but not as production, and either one makes the
        // combined check true.
        serverAddress = ROCKS_SERVER_ADDRESS
        assertEquals(listOf(false, true, true), listOf(isServerAddressProduction(), isServerAddressRocks(), isServerAddressProductionOrRocks()))
    }

    @Test
    fun aDeletedPushTokenIsGoneFromTheServer() {
        PushTokenRepository(OkHttpClientManager()).deletePushToken("push-token-of-ann")
        // After the first delete, the stub's "devices" collection is empty.
        assertEquals(0, server.list("devices").length())
        val again = try {
            PushTokenRepository(OkHttpClientManager()).deletePushToken("push-token-of-ann")
            0
        } catch (e: RequestException) {
            e.errorMessage.code
        }
        // Deleting the same token a second time brings the server's 404 back as a
        // RequestException.
        assertEquals(404, again)
    }

    @Test
    fun theServerCertificateIsDownloadedOnceItReadsAsOne() {
        val directory = Files.createTempDirectory("app").toString()
        assertFalse(CertificateDownloader.isDownloaded(directory))
        var results = ""
        // Both callbacks append to results, so the final string records which one ran for each
        // download, in order.
        CertificateDownloader.download(directory, { results += "ok" }, { results += "error" })
        assertTrue(CertificateDownloader.isDownloaded(directory))
        // Once the stub serves text that does not read as a certificate, the second download, into
        // a fresh directory, takes the error callback.
        server.data.put("certificate", "not a certificate")
        CertificateDownloader.download(Files.createTempDirectory("app").toString(), { results += "ok" }, { results += "error" })
        assertEquals("okerror", results)
    }
}
