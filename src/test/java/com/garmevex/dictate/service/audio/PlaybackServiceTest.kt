/*
 * Checks PlaybackService's refusal path under Robolectric, with a StubServer behind the login.
 * setUp registers a 30-second media entry for the task's audio URL with ShadowMediaPlayer and
 * stores task 101 in Realm. It also registers a local broadcast receiver on
 * PlaybackService.className that records each message's BroadcastReceiverType. The test starts the
 * service directly with a StartPlayback intent, then drains the main looper so queued broadcasts
 * are delivered before it asserts.
 */
package com.garmevex.dictate.service.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val heard = mutableListOf<String>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            heard += intent.getStringExtra("BroadcastReceiverType")!!
            // seekedTo stays -1 unless an OnSeekCompleted broadcast arrives, because -1 is the
            // default when the Duration extra is absent.
            if (heard.last() == "OnSeekCompleted") seekedTo = intent.getIntExtra("Duration", -1)
        }
    }
    private lateinit var address: String
    private var seekedTo = -1

    @Before
    fun setUp() {
        serverAddress = server.address
        address = "${server.address}/audio/task-101.mp3"
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; the
        // arguments are a duration of 30_000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), ShadowMediaPlayer.MediaInfo(30_000, 0))
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(Task(id = 101, status = "wfa")) }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
            .registerReceiver(receiver, IntentFilter(PlaybackService.className))
    }

    @After
    fun tearDown() {
        serverAddress = defaultAddress
        server.close()
    }

    private fun login(email: String, password: String) =
        AuthRepository(OkHttpClientManager()).login(email, password, "Pixel", "com.example.clinic.dictate", false)

    /**
     * Reads the stored playPauseStatus of task 101; the !! fails the test if that row is gone.
     */
    private fun storedStatus(): Int =
        Realm.getDefaultInstance().where(Task::class.java).equalTo("id", 101).findFirst()!!.playPauseStatus

    @Test
    fun aUserWhoMayNotPlayIsTold() {
        // Logging in with this account leads the service to refuse playback.
        login("bob.ray@example.com", "bob-secret-2")
        Robolectric.buildService(PlaybackService::class.java).create()
            .withIntent(Intent("StartPlayback").putExtra("taskId", 101).putExtra("AbsoluteAudioPath", address))
            .startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Apart from NotifyPlayingChanged, OnPlaybackNotAllowed must be the only broadcast, and
        // the stored status must still be INIT, so playback never began.
        assertEquals(listOf("OnPlaybackNotAllowed"), heard.filter { it != "NotifyPlayingChanged" })
        assertEquals(PlayPauseStatus.INIT.value, storedStatus())
    }
}
