package com.garmevex.dictate.rules.domain.interactor.mixer.builder

import com.garmevex.dictate.rules.domain.interactor.mixer.RecordingMixerInteractor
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

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "recording-mixer").apply { isDaemon = true }
        }
    }
}
