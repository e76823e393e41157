/*
 * Tests PlaybackPresenter's permission check and the recording served for a synced task, both
 * against a StubServer. setUp points serverAddress at the stub and stores task 101 in Realm. Each
 * test logs in through AuthRepository.login before it asks the presenter or syncs tasks.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.PlaybackRepository
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PlaybackPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val authRepository = AuthRepository(OkHttpClientManager())
    private val presenter = PlaybackPresenter(PlaybackRepository())

    @Before
    fun setUp() {
        serverAddress = server.address
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(Task(id = 101, status = "wfa")) }
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    private fun canPlay(): Boolean {
        var answer: Boolean? = null
        // The answer is read right after the call, so the callback has to run before
        // checkUserCanPlayback returns; otherwise answer!! fails.
        presenter.checkUserCanPlayback { answer = it }
        return answer!!
    }

    private fun storedStatus(): Int =
        Realm.getDefaultInstance().where(Task::class.java).equalTo("id", 101).findFirst()!!.playPauseStatus

    @Test
    fun theServersUserSettingsDecideWhoMayPlay() {
        authRepository.login("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
        assertEquals(true, canPlay())

        authRepository.login("bob.ray@example.com", "bob-secret-2", "Pixel", "com.example.clinic.dictate", false)
        // The two stub users get opposite answers, so the check follows each user's settings on
        // the server.
        assertEquals(false, canPlay())
    }

    @Test
    fun theTasksRecordingIsServedForItsDuration() {
        authRepository.login("ann.lee@example.com", "ann-secret-1", "Pixel", "com.example.clinic.dictate", false)
        // The sync fills task 101's audio, so mp3 holds a URL served by the stub.
        QueueRepository(OkHttpClientManager()).syncTasks()
        val task = Realm.getDefaultInstance().where(Task::class.java).equalTo("id", 101).findFirst()!!
        val request = Request.Builder().url(task.audio!!.mp3!!).build()
        // use closes the response once its body has been read.
        val bytes = OkHttpClientManager().instance.newCall(request).execute().use { it.body!!.bytes() }
        // 30 s at 44.1 kHz in frames of 1152 samples and 417 bytes, each starting with a sync word.
        assertEquals(1148 * 417, bytes.size)
        // Byte 417 starts the second frame, so it has to be 0xFF.
        assertEquals(0xFF.toByte(), bytes[417])
    }
}
