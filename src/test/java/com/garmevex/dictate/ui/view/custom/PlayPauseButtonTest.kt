/*
 * Tests PlayPauseButton under Robolectric, where tasks posted to the main looper run only when the
 * test advances it. The saved state must survive a Parcel round trip, and a touch held across a
 * looper run must report hold start before hold end. Animations are judged by whether the main
 * looper still has a task scheduled. That must stop when a one-second recording has turned once,
 * when buffering gives way to INIT, or when the button leaves the window, and must come back when
 * the button returns.
 */
package com.garmevex.dictate.ui.view.custom

import android.app.Activity
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayPauseButtonTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aSavedStateRestoresTheStatusesAndTimer() {
        val button = PlayPauseButton(context, null)
        button.updateStatus(PlayPauseStatus.PAUSED, UploadStatus.TRANSCODING, -1.0, null)
        button.setDurationMillis(90_000)

        val parcel = Parcel.obtain()
        button.onSaveInstanceState()!!.writeToParcel(parcel, 0)
        // Reading starts at the parcel's current position, which after writing is past the data,
        // so the parcel is rewound first.
        parcel.setDataPosition(0)
        val restored = PlayPauseButton(context, null)
        restored.onRestoreInstanceState(PlayPauseButton.SavedState.CREATOR.createFromParcel(parcel))
        parcel.recycle()

        val state = restored.onSaveInstanceState() as PlayPauseButton.SavedState
        assertEquals(PlayPauseStatus.PAUSED, state.playPauseStatus)
        assertEquals(UploadStatus.TRANSCODING, state.uploadStatus)
        // 90_000 ms is 90 seconds, shown as minutes:seconds, so 1:30.
        assertEquals("1:30", state.timerText)
    }

    @Test
    fun aHoldStartsBeforeItEnds() {
        val parent = FrameLayout(context)
        val button = PlayPauseButton(context, null)
        parent.addView(button)
        val heard = mutableListOf<String>()
        button.callback = object : PlayPauseCallback {
            override fun onHoldStart() { heard += "start" }
            override fun onHoldEnd() { heard += "end" }
        }
        button.setPlayPauseStatus(PlayPauseStatus.PLAYING)

        val now = SystemClock.uptimeMillis()
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // The looper runs 600 ms between down and up so a delayed hold check the button posts on
        // it can fire. Without this step the up arrives before anything posted has run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        button.onTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 10f, 10f, 0))

        assertEquals(listOf("start", "end"), heard)
    }

    /**
     * nextScheduledTaskTime is Duration.ZERO when no task waits on the main looper, which the
     * tests read as no animation frame pending.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun theProgressRingOfAOneSecondRecordingTurnsOnceInThatSecond() {
        val button = PlayPauseButton(context, null)
        // The last argument is a function that starts the ring. Calling it with 0.0 starts from
        // the beginning of the 1000 ms recording.
        button.updateStatus(PlayPauseStatus.PLAYING, UploadStatus.UPLOADED, 1000.0) { start -> start(0.0) }
        looper.idleFor(Duration.ofMillis(900))
        // At 900 ms the one-second turn is not done, so a frame is still queued. By 1100 ms
        // nothing is, so the ring does not start over.
        assertNotEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun bufferingStopsTheProgressRingSoNothingTurnsBackAtTheStart() {
        val button = PlayPauseButton(context, null)
        button.updateStatus(PlayPauseStatus.PLAYING, UploadStatus.UPLOADED, 1000.0) { start -> start(0.0) }
        looper.idleFor(Duration.ofMillis(100))
        button.setPlayPauseStatus(PlayPauseStatus.BUFFERING)
        button.setPlayPauseStatus(PlayPauseStatus.INIT)
        // After BUFFERING then INIT no task may remain queued, or the ring would carry on from
        // where it was.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun theBufferingRingsAndTheUploadTurnStopOffTheWindowAndGoOnBackOnIt() {
        // The two ways the button starts a repeating animation, each checked the same way below.
        val starts = listOf<(PlayPauseButton) -> Unit>({ it.setPlayPauseStatus(PlayPauseStatus.BUFFERING) }, { it.startUploadAngleAnimation() })
        // setup() gives the activity a window, so views in its content are attached and detached
        // as the content changes.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        for (start in starts) {
            val list = FrameLayout(activity)
            activity.setContentView(list)
            val button = PlayPauseButton(activity, null)
            list.addView(button)
            start(button)
            looper.idleFor(Duration.ofMillis(100))

            // The whole list leaves the window, as when the queue's view is destroyed, and comes back.
            activity.setContentView(FrameLayout(activity))
            looper.idleFor(Duration.ofMillis(100))
            assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
            activity.setContentView(list)
            looper.idleFor(Duration.ofMillis(100))
            assertNotEquals(Duration.ZERO, looper.nextScheduledTaskTime)
            // Detaching the button ends its animation before the next way is tried, so the next
            // round sees only its own button.
            list.removeView(button)
        }
    }
}
