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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.S3Routes
import stubserver.StubServer
import stubserver.StubServer.Companion.objects
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class BackupTaskUploadCallbackTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val context = RuntimeEnvironment.getApplication()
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
    fun theZipWithItsLogReachesTheStorageAndTheLogTheServer() {
        val dir = FileDirectories.getDirectoryPath(context)
        val audio = File(dir, "uuid-1_0.opus").apply { writeBytes(ByteArray(50_000) { (it % 7).toByte() }) }
        val log = File(dir, "uuid-1_log.txt").apply { writeText("TaskId 7\nPriority 1\n") }
        ZipArchiver.zip(listOf(audio.path, log.path), "$dir/uuid-1.zip")

        val (code, body) = credentials()
        BackupTaskUploadCallback({ errors += it }, context, arrayListOf("uuid-1"), false, true, userId)
            .invoke(code, Buffer().writeUtf8(body))

        assertEquals(emptyList<ErrorMessage>(), errors)
        val zip = S3Routes.objectOf(server, "dictate-storage", "backups/$userId/uuid-1.zip")!!
        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.forEach { entries[it.name] = input.readBytes() }
        }
        assertEquals(setOf("uuid-1_0.opus", "uuid-1_log.txt"), entries.keys)
        assertArrayEquals(audio.readBytes(), entries["uuid-1_0.opus"])
        assertEquals("TaskId 7\nPriority 1\n", String(entries.getValue("uuid-1_log.txt")))
        // Asked for from the monitor, the backup sends the logs: its line reaches the server and leaves the device.
        assertTrue(server.list("logs").objects().any { it.getString("message") == "Backup uploaded: backups/$userId/uuid-1.zip" })
        val realm = Realm.getDefaultInstance()
        assertEquals(0, realm.where(WhisperLog::class.java).findAll().size)
        realm.close()
    }

    @Test
    fun credentialsTheServerDidNotIssueAreRefusedAndLogged() {
        val dir = FileDirectories.getDirectoryPath(context)
        ZipArchiver.zip(listOf(File(dir, "uuid-2_0.opus").apply { writeText("x") }.path), "$dir/uuid-2.zip")
        val (code, body) = credentials()
        val forged = JSONObject(body).put("sessionToken", "forged").toString()

        BackupTaskUploadCallback(BackupTaskErrorHandler.handler, context, arrayListOf("uuid-2"), true, false, userId)
            .invoke(code, Buffer().writeUtf8(forged))

        assertEquals(emptyList<String>(), S3Routes.keysOf(server, "dictate-storage"))
        val realm = Realm.getDefaultInstance()
        val lines = realm.where(WhisperLog::class.java).findAll().map { it.userId to it.message }
        realm.close()
        assertEquals(1, lines.size)
        assertEquals(userId, lines[0].first)
        assertTrue(lines[0].second, lines[0].second.startsWith("Backup failed, code 403"))
    }
}
