/*
 * Runs TaskQueueBuilder's recording loop against Robolectric's ShadowAudioRecord, fed from the
 * heard array, and checks the WAV take it writes into a temporary directory. The owner object
 * records each ComponentFactory callback in events. The builder posts through a MainThread backed
 * by a main-looper Handler, so awaitEvent idles that looper while it waits. ShadowStatFs reports
 * ample space at first, and one test drops it to zero partway through a take. release() releases
 * the builder and resets the static shadow state so it cannot leak into other tests.
 */
package com.garmevex.dictate.service.taskQueueBuilder

import android.os.Environment
import android.os.Looper
import com.garmevex.dictate.core.domain.executor.thread.MainThread
import com.garmevex.dictate.rules.domain.interactor.mixer.Wav
import com.garmevex.dictate.rules.helper.AudioRecordingState
import com.garmevex.dictate.rules.helper.RECORDING_SAMPLE_RATE
import com.garmevex.dictate.util.common.AvailableStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/** The recording engine on a microphone that hears the samples a test gives it. */
@RunWith(RobolectricTestRunner::class)
class TaskQueueBuilderTest {
    private val dir: File = Files.createTempDirectory("recordings").toFile()
    private val events = mutableListOf<String>()
    private val owner = object : ComponentFactory {
        override fun getFileDir(): String = dir.path
        override fun onRecordingStopped(audioRecordingState: AudioRecordingState) { events += "stopped $audioRecordingState" }
        override fun onRecordingError() { events += "error" }
        override fun onRecordingFinished(notify: Boolean) { events += "finished $notify" }
        override fun notifyException(e: Exception) {}
    }
    private val builder = TaskQueueBuilder(owner).apply {
        setFileDir(dir.path)
        // Runnables go to a Handler on the main looper, so anything posted this way runs only when
        // a test idles that looper.
        setMainThread(object : MainThread {
            private val handler = android.os.Handler(Looper.getMainLooper())
            override fun post(runnable: Runnable) { handler.post(runnable) }
        })
    }
    /** The microphone's samples: then it hears nothing (a read gives 0 samples) */
    private val heard = ShortArray(RECORDING_SAMPLE_RATE / 4) { (it % 2000 - 1000).toShort() }
    /**
     * Counts the samples handed out so far; it is an AtomicInteger because the source is called
     * from the recording side while the test polls it.
     */
    private val read = AtomicInteger()

    @Before
    fun microphone() {
        // registerStats gives 1000 total, free and available blocks, so there is room to record
        // until the full-storage test sets the last two to zero.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    val from = read.get()
                    // count is the smaller of the request and what remains; for example, if 100
                    // samples remain and 4096 are requested, 100 are copied and read moves to the
                    // end.
                    val count = minOf(sizeInShorts, heard.size - from)
                    // Once every sample has been given out, each call sleeps 2 ms and returns 0,
                    // so the recording loop keeps polling without adding samples.
                    if (count <= 0) {
                        Thread.sleep(2)
                        return 0
                    }
                    heard.copyInto(audioData, offsetInShorts, from, from + count)
                    read.addAndGet(count)
                    return count
                }
            }
        }
    }

    @After
    fun release() {
        builder.release()
        ShadowAudioRecord.clearSource()
        ShadowStatFs.reset()
    }

    private fun awaitEvent() {
        val until = System.currentTimeMillis() + 10_000
        while (events.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aTakeHoldsWhatTheMicrophoneHeardUntilItIsStopped() {
        assertTrue(builder.canRecord())
        // The layer file name asserted below is built from the date's 1000 ms and the 2 passed
        // first.
        builder.start(2, 60, Date(1000))
        assertTrue(builder.isRecordingActive)
        // Waits until the source has handed out every heard sample, so the take can hold all of
        // them.
        while (read.get() < heard.size) Thread.sleep(5)
        // The expected value is the largest sample magnitude in heard, 1000 (index 0 gives 0 -
        // 1000), divided by 32768.
        assertEquals(1000f / 32768f, builder.timelineOffset())
        builder.stop()

        // events already holds finished false here without the looper being idled.
        assertEquals(listOf("finished false"), events)
        assertFalse(builder.isRecordingActive)
        val take = Wav.read(File(builder.layerPath()))
        assertEquals(File(dir, "take_1000_2.wav").path, builder.layerPath())
        assertEquals(RECORDING_SAMPLE_RATE, take.sampleRate)
        // The take has to equal heard sample for sample, so nothing was dropped or added before
        // stop.
        assertArrayEquals(heard, take.samples)
    }

    @Test
    fun aTakeEndsByItselfWhenItsTimeIsUp() {
        // the microphone keeps giving samples; one second of them is kept
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // Every read fills the whole request with 5, so samples never run out and only
                    // the time limit can end the take.
                    audioData.fill(5, offsetInShorts, offsetInShorts + sizeInShorts)
                    return sizeInShorts
                }
            }
        }
        // With a limit of 1 and no date, the take must end holding exactly RECORDING_SAMPLE_RATE
        // samples.
        builder.start(0, 1, null)
        awaitEvent()
        // finished true marks a take that ended on its limit; a take ended by stop() reports
        // false.
        assertEquals(listOf("finished true"), events)
        assertFalse(builder.isRecordingActive)
        assertEquals(RECORDING_SAMPLE_RATE, Wav.read(File(builder.layerPath())).samples.size)
    }

    @Test
    fun aFullStorageStopsTheTakeAndKeepsWhatWasRecorded() {
        builder.start(0, 60, null)
        while (read.get() < heard.size) Thread.sleep(5)
        // Free and available blocks drop to zero after every sample has been read, so
        // AvailableStorage.freeBytes reports 0.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 0, 0)
        assertEquals(0L, AvailableStorage.freeBytes())
        awaitEvent()
        // The take ends through onRecordingStopped with RECORDING_MODE, not through
        // onRecordingFinished.
        assertEquals(listOf("stopped ${AudioRecordingState.RECORDING_MODE}"), events)
        assertFalse(builder.isRecordingActive)
        // Every heard sample must still be in the file after the stop.
        assertTrue(Wav.read(File(builder.layerPath())).samples.size >= heard.size)
    }
}
