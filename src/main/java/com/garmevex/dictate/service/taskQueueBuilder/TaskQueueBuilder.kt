package com.garmevex.dictate.service.taskQueueBuilder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.garmevex.dictate.core.domain.executor.thread.MainThread
import com.garmevex.dictate.rules.domain.interactor.mixer.Wav
import com.garmevex.dictate.rules.helper.AudioRecordingState
import com.garmevex.dictate.rules.helper.RECORDING_SAMPLE_RATE
import com.garmevex.dictate.util.common.AvailableStorage
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import kotlin.math.abs

/**
 * The recording engine. Each start() records one take from the microphone (AudioRecord, 16-bit
 * mono PCM at RECORDING_SAMPLE_RATE) into its own WAV file in the file dir, until stop(). A take
 * also ends by itself when its time is used up (onRecordingFinished(true)), when the storage is
 * full (onRecordingStopped(RECORDING_MODE)) or when the microphone fails (onRecordingError, and the
 * take so far is kept); the owner hears of these on the main thread. A take that cannot start is
 * reported as onRecordingStopped(IDLE_MODE).
 */
class TaskQueueBuilder(private val owner: ComponentFactory) {
    private var fileDir = ""
    private var mainThread: MainThread? = null
    private var take: Take? = null
    private var layerFile: File? = null

    /** True from start() until the take has ended. */
    var isRecordingActive = false
        private set

    fun setFileDir(dir: String) {
        fileDir = dir
    }

    fun setMainThread(mainThread: MainThread) {
        this.mainThread = mainThread
    }

    fun sampleRate(): Int = RECORDING_SAMPLE_RATE

    /** The file of the current or last take. */
    fun layerPath(): String = layerFile?.absolutePath ?: ""

    /** Whether the microphone can be opened (it is, while a take records). */
    fun canRecord(): Boolean {
        if (isRecordingActive) return true
        val record = openMicrophone() ?: return false
        record.release()
        return true
    }

    /**
     * Starts a take as layer number layersCount of the dictation opened at date, for maxSeconds at
     * most. A take still recording ends first, as with stop().
     */
    fun start(layersCount: Int, maxSeconds: Int, date: Date?) {
        if (isRecordingActive) stop()
        val file = File(fileDir, "take_${(date ?: Date()).time}_$layersCount.wav")
        layerFile = file
        val record = openMicrophone()
        val output = try {
            record ?: throw IllegalStateException("The microphone could not be opened")
            RandomAccessFile(file, "rw").apply {
                setLength(0)
                write(Wav.header(RECORDING_SAMPLE_RATE, 0))
            }.also {
                record.startRecording()
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    it.close()
                    throw IllegalStateException("The microphone did not start")
                }
            }
        } catch (e: Exception) {
            record?.release()
            file.delete()
            owner.notifyException(e)
            post { owner.onRecordingStopped(AudioRecordingState.IDLE_MODE) }
            return
        }
        isRecordingActive = true
        take = Take(record, output, maxSeconds.toLong() * RECORDING_SAMPLE_RATE).also { it.thread.start() }
    }

    /** Ends the take; the owner is told at once (onRecordingFinished(false)). */
    fun stop() {
        if (!isRecordingActive) return
        finishTake()
        isRecordingActive = false
        owner.onRecordingFinished(false)
    }

    /** Drops the take that is recording, with its file; the owner is not told. */
    fun reset() {
        if (isRecordingActive) {
            finishTake()
            isRecordingActive = false
            layerFile?.delete()
        }
        layerFile = null
    }

    /** Lets go of the microphone; a take that is recording is kept, as with stop(). */
    fun release() {
        stop()
    }

    /** The loudest input since the last call (0 to 1), for the timeline's bar. */
    fun timelineOffset(): Float = take?.let { it.peak.also { _ -> it.peak = 0 } / 32768f } ?: 0f

    private fun openMicrophone(): AudioRecord? {
        val bufferSize = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (bufferSize <= 0) return null
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RECORDING_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(bufferSize, RECORDING_SAMPLE_RATE / 5))
        } catch (e: Exception) {
            return null
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return null
        }
        return record
    }

    /** Ends the capture of the take and completes its file. */
    private fun finishTake() {
        val take = take ?: return
        this.take = null
        take.capturing = false
        try {
            take.record.stop()
        } catch (e: IllegalStateException) {
            owner.notifyException(e)
        }
        if (Thread.currentThread() !== take.thread) take.thread.join()
        take.record.release()
        try {
            take.output.seek(0)
            take.output.write(Wav.header(RECORDING_SAMPLE_RATE, (take.samples * 2).toInt()))
        } catch (e: Exception) {
            owner.notifyException(e)
        } finally {
            take.output.close()
        }
    }

    private fun post(runnable: () -> Unit) {
        mainThread?.post(Runnable(runnable)) ?: runnable()
    }

    /** How a take ended by itself, on the main thread, unless it was stopped meanwhile. */
    private fun ended(take: Take, reason: Int) = post {
        if (this.take !== take) return@post
        finishTake()
        when (reason) {
            TIME_UP -> {
                isRecordingActive = false
                owner.onRecordingFinished(true)
            }
            NO_SPACE -> {
                owner.onRecordingStopped(AudioRecordingState.RECORDING_MODE)
                isRecordingActive = false
            }
            else -> {
                isRecordingActive = false
                owner.onRecordingError()
                owner.onRecordingFinished(false)
            }
        }
    }

    private inner class Take(val record: AudioRecord, val output: RandomAccessFile, val maxSamples: Long) {
        @Volatile var capturing = true
        @Volatile var peak = 0
        /** Samples written; read once the thread has ended. */
        var samples = 0L
        val thread = Thread({ capture() }, "recorder-take")

        private fun capture() {
            val buffer = ShortArray(RECORDING_SAMPLE_RATE / 10)
            val bytes = ByteBuffer.allocate(buffer.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            while (capturing) {
                val wanted = minOf(buffer.size.toLong(), maxSamples - samples).toInt()
                if (wanted <= 0) return ended(this, TIME_UP)
                val read = record.read(buffer, 0, wanted)
                if (read < 0) return if (capturing) ended(this, FAILED) else Unit
                bytes.clear()
                for (i in 0 until read) {
                    bytes.putShort(buffer[i])
                    peak = maxOf(peak, abs(buffer[i].toInt()))
                }
                try {
                    output.write(bytes.array(), 0, read * 2)
                } catch (e: Exception) {
                    owner.notifyException(e)
                    return ended(this, FAILED)
                }
                samples += read
                if (AvailableStorage.freeBytes() <= 0L) return ended(this, NO_SPACE)
            }
        }
    }

    private companion object {
        const val TIME_UP = 0
        const val NO_SPACE = 1
        const val FAILED = 2
    }
}
