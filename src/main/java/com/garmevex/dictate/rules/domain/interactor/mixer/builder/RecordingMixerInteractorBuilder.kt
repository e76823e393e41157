package com.garmevex.dictate.rules.domain.interactor.mixer.builder

import com.garmevex.dictate.rules.domain.interactor.mixer.MixEncoder
import com.garmevex.dictate.rules.domain.interactor.mixer.RecordingMixerInteractor
import com.garmevex.dictate.rules.presenter.RecorderPresenter
import com.garmevex.dictate.common.util.FeatureFlags
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject

/** Makes the mixers, one at a time per dictation: the mixes run one after another on one thread. */
class RecordingMixerInteractorBuilder @Inject constructor() {
    private val running = mutableSetOf<String>()

    /** A mixer for the dictation, or null while one of its mixes has not been marked completed. */
    fun buildRecordingMixerInteractor(uuid: String): RecordingMixerInteractor? = synchronized(running) {
        if (running.add(uuid)) RecordingMixerInteractor(executor) else null
    }

    fun mixCompleted(uuid: String) {
        synchronized(running) { running.remove(uuid) }
    }

    /**
     * Mixes the dictation's takes in fileDir into its master file (readyToUpload: then marked ready
     * to upload, or MIX_ERROR); failed hears the error code (MIX_RUNNING while another of its mixes
     * runs), mixed the success, on the main thread.
     */
    fun mix(uuid: String, fileDir: String, encoder: MixEncoder, readyToUpload: Boolean,
            failed: (Int) -> Unit, exception: (Exception) -> Unit, mixed: () -> Unit) {
        val interactor = buildRecordingMixerInteractor(uuid) ?: return failed(RecorderPresenter.MIX_RUNNING)
        interactor.mixRecording(uuid, fileDir, FeatureFlags.mixOutputFormat(), encoder, readyToUpload, FeatureFlags.mixQuality())
        interactor.execute(object : RecordingMixerInteractor.Callback {
            override fun notifyException(e: Exception) = exception(e)

            override fun onRecordingMixStarted(uuid: String) {}

            override fun onRecordingMixError(errorCode: Int, uuid: String) {
                mixCompleted(uuid)
                failed(errorCode)
            }

            override fun onRecordingMixed(uuid: String) {
                mixCompleted(uuid)
                mixed()
            }
        })
    }

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "recording-mixer").apply { isDaemon = true }
        }
    }
}
