/*
 * Checks the recorder presenter under Robolectric, using the default Realm and a temporary
 * recordings directory. An inline view records the callbacks the tests care about as strings in
 * events. In setUp the presenter is attached, given a Realm, a sample rate and a new task queue,
 * and tearDown destroys it. take() writes a WAV-sized file, points the view's layer path at it and
 * runs one start-and-finish cycle. That lets a test build a dictation of known length and assert
 * on the events and stored rows that follow.
 */
package com.garmevex.dictate.rules.presenter

import android.net.Uri
import android.os.Environment
import com.garmevex.dictate.rules.domain.interactor.mixer.builder.RecordingMixerInteractorBuilder
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.repository.RecorderRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.helper.AudioRecordingState
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files

/** The recorder's rules: where takes go, the storage check, and what becomes of a dictation. */
@RunWith(RobolectricTestRunner::class)
class RecorderPresenterTest {
    /**
     * JUnit 4 builds a new instance for every test method, so each test gets its own temporary
     * directory, event list and presenter; tearDown removes the directory.
     */
    private val fileDir: File = Files.createTempDirectory("recordings").toFile()
    private val events = mutableListOf<String>()
    private var layerPath = ""
    private val presenter = RecorderPresenter(RecorderRepository(), RecordingMixerInteractorBuilder())

    /**
     * Only the callbacks that append to events are observed and the rest do nothing; isRecording
     * always answers false and openInputStream returns null.
     */
    private val view = object : RecorderPresenter.TaskQueueView {
        override fun getFileDir() = fileDir.absolutePath
        override fun getLayerPath() = layerPath
        override fun isRecording() = false
        override fun opusComplexity() = OpusComplexity.MEDIUM
        override fun openInputStream(uri: Uri) = null
        override fun onInvalidToken() {}
        override fun finishRecorder() {}
        override fun notifyAudioRecordingStateChanged(audioRecordingState: AudioRecordingState) {}
        override fun notifyException(e: Exception) { events += "exception" }
        override fun notifyTaskQueueStartingUpload() {}
        override fun notifyUpdateTimer(totalMilliseconds: Long) {}
        override fun onTaskQueueUpdated(taskQueue: TaskQueue, taskQueueReset: Boolean, reLoad: Boolean) {}
        override fun onTaskQueueNotDeleted() { events += "not deleted" }
        override fun onTaskQueueDraftSaved(queueWasReset: Boolean) { events += "draft saved" }
        override fun onTaskQueueDraftSaveError() { events += "draft error" }
        override fun onTaskQueueDeleted(resetQueue: Boolean, isEmpty: Boolean) { events += "deleted empty=$isEmpty" }
        override fun onLayerAdded() {}
        override fun onRecordingError() {}
        override fun onRecordingStopped(audioRecordingState: AudioRecordingState) {}
        override fun onLayerFinished(totalTime: Long, lastStopped: Long) { events += "layer $totalTime $lastStopped" }
        override fun onRecordingFinished(notify: Boolean) {}
        override fun onRecordingMixError(reason: Int) {}
        override fun onRecordingMixedToPlayback(uuid: String, absolutPath: String) {}
        override fun onRecordingMixedToUpload(uuid: String) {}
    }

    @Before
    fun setUp() {
        Realm.getDefaultInstance().deleteAll()
        presenter.attachView(view)
        presenter.startRealmIfClosed()
        // take() sizes its files at the same 8000 samples per second, so keep this rate and that
        // one equal.
        presenter.updateSampleRate(8000)
        presenter.createTaskQueue()
    }

    @After
    fun tearDown() {
        presenter.destroy()
        fileDir.deleteRecursively()
    }

    /** A take of the given length in ms as the recorder writes it: a WAV header and 16-bit samples at 8 kHz. */
    private fun take(state: AudioRecordingState, startMilliseconds: Long, milliseconds: Long) {
        val file = File(fileDir, "take_${System.nanoTime()}.wav")
        // The length is a 44-byte header plus two bytes per sample: 2000 ms gives 2000 * 8000 /
        // 1000 = 16000 samples, which is 32000 bytes or 32044 in all; every byte written is zero.
        file.writeBytes(ByteArray(44 + (milliseconds * 8000 / 1000 * 2).toInt()))
        // The view hands this path to the presenter through getLayerPath, so each take replaces
        // the previous take's path.
        layerPath = file.absolutePath
        presenter.startTimer(0, startMilliseconds, state)
        presenter.audioRecordingStarted(startMilliseconds, state)
        presenter.audioRecordingFinished()
    }

    @Test
    fun noRecordingTimeWithoutFreeStorage() {
        // With 100 blocks and none free or available, the presenter must report zero seconds; with
        // 80 available blocks it must report a positive number.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0)
        assertEquals(0, presenter.availableRecordingSeconds(0, AudioRecordingState.RECORDING_MODE))
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 80, 80)
        assertTrue(presenter.availableRecordingSeconds(0, AudioRecordingState.RECORDING_MODE) > 0)
    }

    @Test
    fun aDictationSavedAsDraftShowsInTheDrafts() {
        take(AudioRecordingState.RECORDING_MODE, 0, 2000)
        // Events from the take are dropped, so the assertion below sees only what saving does.
        events.clear()

        presenter.saveAsDraftTaskQueue(false, false)

        // Exactly one event is expected: a draft error or exception callback would add a second
        // entry and fail here.
        assertEquals(listOf("draft saved"), events)
        val realm = Realm.getDefaultInstance()
        assertEquals(UploadStatus.DRAFT.value, presenter.taskQueue!!.uploadStatus)
        val drafts = QueueRepository(OkHttpClientManager()).draftTasks(realm)
        assertEquals(listOf(presenter.uuid), drafts.map { it.uuid })
        // The 2000 ms take must be stored as a duration of exactly 2000.0 on the draft found
        // through the queue repository.
        assertEquals(2000.0, drafts.first().audioMeta!!.duration, 0.0)
        assertFalse(presenter.isTaskQueueEmpty)
    }
}
