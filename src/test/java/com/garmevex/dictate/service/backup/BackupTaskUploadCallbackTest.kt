/*
 * Passes BackupTaskUploadCallback a credentials response whose session token has been altered, and
 * checks that nothing reaches storage and that exactly one log line is written. setUp deletes
 * every User and WhisperLog row, then stores the first server user with a server-issued token, so
 * the log count below starts from zero. The test zips a one-file archive named after the uuid in
 * the app directory. It then fetches real credentials with the same request builder and bearer
 * header the app uses, and invokes the callback directly with the response code and the modified
 * body.
 */
package com.garmevex.dictate.service.backup

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.WhisperLog
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.util.FileDirectories
import io.realm.Realm
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.S3Routes
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTaskUploadCallbackTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These initializers run after server in declaration order, so the server is already started
     * when its users are read.
     */
    private val userId = server.users()[0].getInt("id")
    private val token = server.issueToken(server.users()[0])
    private val errors = mutableListOf<ErrorMessage>()

    @Before
    fun logIn() {
        serverAddress = server.address
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.delete(User::class.java)
            it.delete(WhisperLog::class.java)
            it.copyToRealmOrUpdate(User(id = userId, token = token))
        }
        realm.close()
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    /** The server's answer to the backup's credentials request, as the service hands it on. */
    private fun credentials(): Pair<Int, String> =
        OkHttpClientManager().instance.newCall(buildRequest(URL.value(URL.CREDENTIALS), mapOf("Authorization" to bearer(token))).build())
            .execute().use { it.code to it.body!!.string() }

    @Test
    fun credentialsTheServerDidNotIssueAreRefusedAndLogged() {
        val dir = FileDirectories.getDirectoryPath(context)
        ZipArchiver.zip(listOf(File(dir, "uuid-2_0.opus").apply { writeText("x") }.path), "$dir/uuid-2.zip")
        val (code, body) = credentials()
        // Only sessionToken is changed, so every other field stays as the server sent it.
        val forged = JSONObject(body).put("sessionToken", "forged").toString()

        BackupTaskUploadCallback(BackupTaskErrorHandler.handler, context, arrayListOf("uuid-2"), true, false, userId)
            .invoke(code, Buffer().writeUtf8(forged))

        // The storage bucket must still hold no keys after the callback runs.
        assertEquals(emptyList<String>(), S3Routes.keysOf(server, "dictate-storage"))
        val realm = Realm.getDefaultInstance()
        val lines = realm.where(WhisperLog::class.java).findAll().map { it.userId to it.message }
        realm.close()
        assertEquals(1, lines.size)
        assertEquals(userId, lines[0].first)
        // The first argument is the failure message, so a mismatch prints the actual log line; the
        // line must begin with code 403.
        assertTrue(lines[0].second, lines[0].second.startsWith("Backup failed, code 403"))
    }
}
