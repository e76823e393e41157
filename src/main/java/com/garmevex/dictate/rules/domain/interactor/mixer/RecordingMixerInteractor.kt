package com.garmevex.dictate.rules.domain.interactor.mixer

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.helper.nameOfLayerFile
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import io.realm.Realm
import java.io.File
import java.util.concurrent.Executor
import kotlin.math.roundToInt

/**
 * Mixes one dictation: its layers' takes (nameOfLayerFile in the directory) are laid into one
 * recording (placeLayers) and written as its master file (nameOfMasterFile) in the format,
 * encoder and sample rate (quality) given. The mix runs on the executor; the callback hears of it
 * on the main thread.
 */
class RecordingMixerInteractor internal constructor(private val executor: Executor) {

    interface Callback {
        fun notifyException(e: Exception)
        fun onRecordingMixStarted(uuid: String)
        fun onRecordingMixError(errorCode: Int, uuid: String)
        fun onRecordingMixed(uuid: String)
    }

    private var uuid = ""
    private var directory = ""
    private var outputFormat = MixOutputFormat.WAV
    private var encoder = MixEncoder.PCM_16BIT
    private var readyToUpload = false
    private var sampleRate = 0

    /** What to mix; readyToUpload marks the dictation ready to upload once mixed (MIX_ERROR if the mix fails). */
    fun mixRecording(uuid: String, directory: String, outputFormat: MixOutputFormat, encoder: MixEncoder, readyToUpload: Boolean, quality: Int) {
        this.uuid = uuid
        this.directory = directory
        this.outputFormat = outputFormat
        this.encoder = encoder
        this.readyToUpload = readyToUpload
        this.sampleRate = quality
    }

    fun execute(callback: Callback) {
        val mainThread = Handler(Looper.getMainLooper())
        val uuid = uuid
        executor.execute {
            mainThread.post { callback.onRecordingMixStarted(uuid) }
            val errorCode = try {
                mix()
            } catch (e: Exception) {
                mainThread.post { callback.notifyException(e) }
                MIX_NOT_WRITTEN
            }
            if (readyToUpload) {
                setUploadStatus(if (errorCode == 0) UploadStatus.READY_TO_UPLOAD else UploadStatus.MIX_ERROR)
            }
            mainThread.post {
                if (errorCode == 0) callback.onRecordingMixed(uuid) else callback.onRecordingMixError(errorCode, uuid)
            }
        }
    }

    /** 0 once the master file is written, else the error code. */
    private fun mix(): Int {
        val realm = Realm.getDefaultInstance()
        val layers = try {
            realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()?.layers?.toList()
        } finally {
            realm.close()
        }
        if (layers.isNullOrEmpty() || layers.all { it.duration == -1L }) return NOTHING_RECORDED
        val takes = layers.associateWith { File(directory, nameOfLayerFile(uuid, it.position)) }
        if (takes.any { (layer, file) -> layer.duration != -1L && !file.canRead() }) return TAKE_UNREADABLE
        val samples = placeLayers(layers, sampleRate) { layer ->
            val take = Wav.read(takes.getValue(layer))
            resample(take.samples, take.sampleRate, sampleRate)
        }
        val master = File(directory, nameOfMasterFile(uuid))
        val written = File(directory, "${master.name}.part")
        when (outputFormat) {
            MixOutputFormat.WAV -> when (encoder) {
                MixEncoder.PCM_16BIT -> Wav.write(written, sampleRate, samples)
            }
        }
        if (!written.renameTo(master)) {
            written.delete()
            return MIX_NOT_WRITTEN
        }
        return 0
    }

    private fun setUploadStatus(status: UploadStatus) {
        val realm = Realm.getDefaultInstance()
        try {
            realm.executeTransaction {
                it.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()?.uploadStatus = status.value
            }
        } finally {
            realm.close()
        }
    }

    /** The samples at another sample rate, each taken between its two neighbours. */
    private fun resample(samples: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || samples.isEmpty()) return samples
        return ShortArray((samples.size.toLong() * to / from).toInt()) { i ->
            val position = i.toDouble() * from / to
            val index = position.toInt()
            val next = samples[minOf(index + 1, samples.size - 1)]
            (samples[index] + (next - samples[index]) * (position - index)).roundToInt().toShort()
        }
    }

    companion object {
        /** The dictation has no finished layer. */
        const val NOTHING_RECORDED = 1
        /** A layer's take is missing. */
        const val TAKE_UNREADABLE = 3
        /** The master file could not be written. */
        const val MIX_NOT_WRITTEN = 4
    }
}
