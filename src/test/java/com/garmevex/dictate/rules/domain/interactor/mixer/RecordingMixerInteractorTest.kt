/*
 * Checks how dictation layers are laid out and mixed. placeLayers takes layers in position order,
 * skips unfinished ones, and places each take at its start time, either inserted or overwritten,
 * with a start past the end treated as the end. A full mix writes layer WAV files and a TaskQueue
 * into Realm, then gets one interactor per uuid from the builder. It runs the mix with a callback
 * and idles the main looper until the mix ends, then releases the uuid. Tests check the master
 * file's rate and samples and the stored uploadStatus.
 */
package com.garmevex.dictate.rules.domain.interactor.mixer

import android.os.Looper
import com.garmevex.dictate.rules.domain.interactor.mixer.builder.RecordingMixerInteractorBuilder
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.helper.AudioRecordingState
import com.garmevex.dictate.rules.helper.nameOfLayerFile
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.UUID

/** Layers laid by their type and start time, and mixed into the dictation's master file. */
@RunWith(RobolectricTestRunner::class)
class RecordingMixerInteractorTest {
    /**
     * A fresh temporary directory for each test instance.
     */
    private val dir: File = Files.createTempDirectory("recordings").toFile()
    private val builder = RecordingMixerInteractorBuilder()

    private fun samples(vararg values: Int) = ShortArray(values.size) { values[it].toShort() }

    /** A layer of 1000 samples per second, so that one sample lasts 1 ms. */
    private fun layer(position: Int, mode: AudioRecordingState, startTime: Long, take: ShortArray) =
        Layer(position, mode.value, startTime, take.size.toLong()) to take

    /**
     * Layers are placed at 1000 samples per second. Each take is found by identity (===), so
     * layers with equal fields keep their own samples.
     */
    private fun place(vararg layers: Pair<Layer, ShortArray>): ShortArray =
        placeLayers(layers.map { it.first }, 1000) { layer -> layers.first { it.first === layer }.second }

    @Test
    fun takesAreAppendedInsertedAndOverwrittenAtTheirStartTime() {
        val first = layer(0, AudioRecordingState.RECORDING_MODE, 0, samples(1, 2, 3, 4))
        // An overwrite at 4 ms starts right at the end of the 4 samples, so it appends: 1,2,3,4
        // then 5,6.
        assertArrayEquals(samples(1, 2, 3, 4, 5, 6), place(first, layer(1, AudioRecordingState.OVERWRITE_MODE, 4, samples(5, 6))))
        // An insert at 1 ms goes in after sample 1 and pushes 2,3,4 back.
        assertArrayEquals(samples(1, 7, 8, 2, 3, 4), place(first, layer(1, AudioRecordingState.INSERT_MODE, 1, samples(7, 8))))
        // An overwrite at 2 ms replaces only the 3.
        assertArrayEquals(samples(1, 2, 9, 4), place(first, layer(1, AudioRecordingState.OVERWRITE_MODE, 2, samples(9))))
        // An overwrite at 3 ms replaces the 4 and carries on past the end, making the result
        // longer.
        assertArrayEquals(samples(1, 2, 3, 9, 9, 9), place(first, layer(1, AudioRecordingState.OVERWRITE_MODE, 3, samples(9, 9, 9))))
        // in position order, whatever the order stored; a start past the end is the end; unfinished layers are left out
        val unfinished = Layer(3, AudioRecordingState.INSERT_MODE.value, 0, -1) to samples(0)
        // Trace: layer 0 gives 1,2,3,4; layer 1 inserts 7 at 0, giving 7,1,2,3,4; layer 2
        // overwrites index 2, giving 7,1,9,3,4; layer 3 is skipped; layer 4's start at 60 s is
        // past the end, so 5 is appended.
        assertArrayEquals(samples(7, 1, 9, 3, 4, 5),
            place(layer(2, AudioRecordingState.OVERWRITE_MODE, 2, samples(9)), unfinished, first,
                layer(1, AudioRecordingState.INSERT_MODE, 0, samples(7)), layer(4, AudioRecordingState.INSERT_MODE, 60_000, samples(5))))
    }

    /**
     * Writes each take as a WAV file at sampleRate under its layer file name, then stores the
     * TaskQueue with the layers in order in one Realm transaction.
     */
    private fun storeDictation(uuid: String, vararg layers: Pair<Layer, ShortArray>, sampleRate: Int = 8000) {
        layers.forEach { (layer, take) -> Wav.write(File(dir, nameOfLayerFile(uuid, layer.position)), sampleRate, take) }
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(TaskQueue(uuid = uuid, layers = RealmList<Layer>().apply { layers.forEach { add(it.first) } }))
        }
    }

    private fun mix(uuid: String, readyToUpload: Boolean = false, quality: Int = 8000): List<String> {
        val events = mutableListOf<String>()
        // The builder gives out one interactor per uuid: a second request returns null until
        // mixCompleted releases the uuid.
        val interactor = builder.buildRecordingMixerInteractor(uuid)!!
        assertNull(builder.buildRecordingMixerInteractor(uuid))
        interactor.mixRecording(uuid, dir.path, MixOutputFormat.WAV, MixEncoder.PCM_16BIT, readyToUpload, quality)
        interactor.execute(object : RecordingMixerInteractor.Callback {
            override fun notifyException(e: Exception) { events += "exception" }
            override fun onRecordingMixStarted(uuid: String) { events += "started" }
            override fun onRecordingMixError(errorCode: Int, uuid: String) { events += "error $errorCode" }
            override fun onRecordingMixed(uuid: String) { events += "mixed" }
        })
        val until = System.currentTimeMillis() + 10_000
        // Waits up to 10 s of real time, idling the main looper so callbacks posted there can run.
        // It stops at "mixed" or at any error.
        while (events.none { it == "mixed" || it.startsWith("error") } && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Without this release, a later mix of the same uuid would get null from the builder and
        // fail at the !!.
        builder.mixCompleted(uuid)
        return events
    }

    @Test
    fun theMasterFileHoldsTheLaidLayersAtTheMixRate() {
        val uuid = UUID.randomUUID().toString()
        // at 8000 samples per second a sample lasts 1/8 ms: the insert at 1 ms goes in after 8 samples
        val take = ShortArray(16) { (it * 100).toShort() }
        storeDictation(uuid, Layer(0, AudioRecordingState.RECORDING_MODE.value, 0, 2) to take,
            Layer(1, AudioRecordingState.INSERT_MODE.value, 1, 0) to ShortArray(4) { -1 })

        assertEquals(listOf("started", "mixed"), mix(uuid, readyToUpload = true))
        val master = Wav.read(File(dir, nameOfMasterFile(uuid)))
        assertEquals(8000, master.sampleRate)
        // 8 samples (0 to 700), then the four -1 samples, then 800 to 1500: 20 samples in all.
        assertArrayEquals(take.copyOfRange(0, 8) + ShortArray(4) { -1 } + take.copyOfRange(8, 16), master.samples)
        assertEquals(UploadStatus.READY_TO_UPLOAD.value, Realm.getDefaultInstance().where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()!!.uploadStatus)

        // a mix at half the rate takes every other sample
        assertEquals(listOf("started", "mixed"), mix(uuid, quality = 4000))
        val half = Wav.read(File(dir, nameOfMasterFile(uuid)))
        assertEquals(4000, half.sampleRate)
        assertEquals(10, half.samples.size)
        // Every other sample of the 20: indices 0,2,4,6 give 0 to 600, indices 8 and 10 give
        // -1,-1, and indices 12 to 18 give 800 to 1400.
        assertEquals(listOf<Short>(0, 200, 400, 600, -1, -1, 800, 1000, 1200, 1400), half.samples.toList())
    }

    @Test
    fun aDictationWithoutTakesIsNotMixed() {
        val uuid = UUID.randomUUID().toString()
        storeDictation(uuid)
        // A dictation with no layers still reports a start, then fails with NOTHING_RECORDED, and
        // its status becomes MIX_ERROR.
        assertEquals(listOf("started", "error ${RecordingMixerInteractor.NOTHING_RECORDED}"), mix(uuid, readyToUpload = true))
        assertEquals(UploadStatus.MIX_ERROR.value, Realm.getDefaultInstance().where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()!!.uploadStatus)

        val missing = UUID.randomUUID().toString()
        storeDictation(missing, Layer(0, AudioRecordingState.RECORDING_MODE.value, 0, 1) to samples(1))
        // The layer stays in Realm, but its file is gone.
        File(dir, nameOfLayerFile(missing, 0)).delete()
        assertEquals(listOf("started", "error ${RecordingMixerInteractor.TAKE_UNREADABLE}"), mix(missing))
        // A failed take leaves no master file behind.
        assertEquals(false, File(dir, nameOfMasterFile(missing)).exists())
    }
}
