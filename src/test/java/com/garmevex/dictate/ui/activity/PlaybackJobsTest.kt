package com.garmevex.dictate.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.service.audio.PlaybackService
import com.garmevex.dictate.ui.fragment.TaskDetailFragment
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer.Companion.objects
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Playing a task's recording from its queue row and from its detail, through PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest : TaskJobTest() {
    private var playback: ServiceController<PlaybackService>? = null
    private var startId = 0
    private val heard = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            heard += intent
        }
    }

    @Before
    fun listen() {
        // Frames (the progress animations of the playing screens) come as the clock runs, not all at once.
        ShadowChoreographer.setPaused(true)
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(PlaybackService.className))
    }

    @After
    fun stopPlayback() {
        playback?.destroy()
    }

    /**
     * The device's part: the player plays what the server sends for the address (its MP3 frames of
     * 1152 samples at 44.1 kHz, 417 bytes each); a recording the server doesn't have fails as the
     * player's input error once it starts.
     */
    private fun served(address: String) {
        val connection = URL(address).openConnection() as HttpURLConnection
        val info = if (connection.responseCode == 200) {
            ShadowMediaPlayer.MediaInfo((connection.inputStream.readBytes().size / 417 * 1152 * 1000L / 44100).toInt(), 0)
        } else {
            ShadowMediaPlayer.MediaInfo(1000, 0).apply { scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), info)
    }

    /** Hands what the app sent to PlaybackService to the service, as the system would, until the condition holds. */
    private fun serveUntil(condition: () -> Boolean) = runUntil {
        startedServices().filter { it.component?.className == PlaybackService::class.java.name }.forEach { intent ->
            val service = playback ?: Robolectric.buildService(PlaybackService::class.java).create().also { playback = it }
            service.withIntent(intent).startCommand(0, ++startId)
            stopIfStopped()
        }
        stopIfStopped()
        condition()
    }

    /** A service that stopped itself is destroyed at once; the next intent starts a new one. */
    private fun stopIfStopped() = playback?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
        it.destroy()
        playback = null
    }

    private fun stored(taskId: Int) = PlayPauseStatus.values()[
        Realm.getDefaultInstance().where(Task::class.java).equalTo("id", taskId).findFirst()!!.playPauseStatus]

    private fun heard(type: String) = heard.filter { it.getStringExtra("BroadcastReceiverType") == type }

    private fun queueButton(taskId: Int) = queueRow(taskId).findViewById<View>(R.id.playPause)

    /** A hold on the row's button, then a drag to the right over this share of the row's width. */
    private fun dragToSeek(button: View, share: Float) {
        val center = button.width / 2f
        fun touch(action: Int, x: Float) = button.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, center, 0))
        touch(MotionEvent.ACTION_DOWN, center)
        runFor(600)
        touch(MotionEvent.ACTION_MOVE, center + share * ((button.parent as View).width - button.width))
        touch(MotionEvent.ACTION_UP, center + share * ((button.parent as View).width - button.width))
    }

    /** Ann's app plays task 101 from its queue row. */
    private fun playFromQueue() {
        launchAs()
        served("${server.address}/audio/task-101.mp3")
        queueButton(101).performClick()
        serveUntil { stored(101) == PlayPauseStatus.PLAYING }
    }

    @Test
    fun aQueueRowPlaysSeeksAndPauses() {
        playFromQueue()

        // The row shows it playing, so a hold and drag on it seeks.
        serveUntil { heard("OnPrepared").isNotEmpty() }
        runFor(300)
        dragToSeek(queueButton(101), 0.5f)
        serveUntil { heard("OnSeekCompleted").isNotEmpty() }
        assertEquals(15_000.0, heard("OnSeekCompleted").last().getIntExtra("Duration", -1).toDouble(), 1_000.0)

        queueButton(101).performClick()
        serveUntil { stored(101) == PlayPauseStatus.PAUSED && heard("OnPaused").isNotEmpty() }
    }

    @Test
    fun aRecordingThePlayerCannotOpenEndsThePlayingOneAndTheListStillStops() {
        playFromQueue()
        ShadowMediaPlayer.addException(DataSource.toDataSource("${server.address}/audio/task-102.mp3"), IOException("unreadable"))
        queueButton(102).performClick()
        serveUntil { heard("NotifyPlayingChanged").last().getBooleanExtra("Playing", true).not() }

        controller.pause().stop()
        serveUntil { playback == null }
    }

    @Test
    fun aQueueRowStoppedByLeavingTheListPlaysAgainFromItsStart() {
        playFromQueue()

        controller.pause().stop()
        serveUntil { playback == null }
        assertEquals(PlayPauseStatus.INIT, stored(101))
        controller.restart().resume()
        serveUntil { !activity.homePresenter.syncing }
        runFor(500)
        serveUntil { true }

        queueButton(101).performClick()
        serveUntil { stored(101) == PlayPauseStatus.PLAYING && heard("OnPrepared").size == 2 }
    }

    @Test
    fun aRecordingTheServerNoLongerHasShowsItsError() {
        launchAs()
        server.list("tasks").objects().first { it.getInt("id") == 103 }.getJSONObject("audio").put("mp3", "/audio/moved.mp3")
        served("${server.address}/audio/task-103.mp3")
        queueButton(103).performClick()
        serveUntil { heard("OnError").isNotEmpty() }
        runUntil { activity.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text == activity.getString(R.string.file_not_found_playback) }
        assertEquals(PlayPauseStatus.INIT, stored(103))
    }

    /** Opens task 101's detail from the history; its recording is the one the history names. */
    private fun openDetail(): TaskDetailFragment {
        openHistory()
        served("${server.address}/api/v1/tasks/101/audio.mp3")
        historyRow(101).findViewById<View>(R.id.titleNumber).performClick()
        return screen(TaskDetailFragment::class.java)
    }

    private fun TaskDetailFragment.tapPlay() = find<View>(R.id.playPauseButton).performClick()

    @Test
    fun theDetailPlaysPausesResumesAndSeeks() {
        val detail = openDetail()
        detail.tapPlay()
        serveUntil { stored(101) == PlayPauseStatus.PLAYING }
        val bar = detail.find<SeekBar>(R.id.seekBar)
        runUntil { bar.max > 29_000 }

        detail.tapPlay()
        serveUntil { stored(101) == PlayPauseStatus.PAUSED }
        detail.tapPlay()
        serveUntil { stored(101) == PlayPauseStatus.PLAYING && heard("OnResume").isNotEmpty() }

        // A drag on the bar while playing pauses, and its release plays on from where it was let go.
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        serveUntil { heard("OnPaused").size == 2 }
        bar.progress = 20_000
        drag.onStopTrackingTouch(bar)
        serveUntil { stored(101) == PlayPauseStatus.PLAYING && heard("OnResume").size == 2 }
        assertTrue(bar.progress >= 20_000)
    }

    @Test
    fun theDetailPlaysAgainAfterItsNotesWereOpened() {
        val detail = openDetail()
        detail.tapPlay()
        serveUntil { stored(101) == PlayPauseStatus.PLAYING }

        detail.find<View>(R.id.notesButton).performClick()
        serveUntil { navController.currentDestination?.id == R.id.taskNotesFragment && playback == null }
        assertEquals(PlayPauseStatus.INIT, stored(101))
        activity.onBackPressed()

        screen(TaskDetailFragment::class.java).tapPlay()
        serveUntil { stored(101) == PlayPauseStatus.PLAYING && heard("OnPrepared").size == 2 }
        assertFalse(heard("OnPlaybackInvalidated").isNotEmpty())
    }
}
