package com.garmevex.dictate.rules.domain.interactor.mixer

import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.helper.AudioRecordingState

/**
 * Lays a dictation's layers into one recording, in position order, from their takes' samples
 * (at sampleRate). A layer recorded in INSERT_MODE goes in at its start time and pushes what
 * follows back; one in OVERWRITE_MODE replaces what lies from its start time on, lengthening the
 * recording where it runs past the end; any other (RECORDING_MODE) is appended. A start time past
 * the end counts as the end. Layers whose duration is -1 (never finished) are left out.
 */
fun placeLayers(layers: List<Layer>, sampleRate: Int, takes: (Layer) -> ShortArray): ShortArray {
    var recording = ShortArray(0)
    layers.filter { it.duration != -1L }.sortedBy { it.position }.forEach { layer ->
        val take = takes(layer)
        val length = recording.size
        val at = when (layer.type) {
            AudioRecordingState.INSERT_MODE.value, AudioRecordingState.OVERWRITE_MODE.value ->
                (layer.startTime * sampleRate / 1000).coerceIn(0, length.toLong()).toInt()
            else -> length
        }
        val overwrite = layer.type == AudioRecordingState.OVERWRITE_MODE.value
        val laid = ShortArray(if (overwrite) maxOf(length, at + take.size) else length + take.size)
        recording.copyInto(laid, 0, 0, at)
        take.copyInto(laid, at)
        if (!overwrite) recording.copyInto(laid, at + take.size, at, length)
        else if (at + take.size < length) recording.copyInto(laid, at + take.size, at + take.size, length)
        recording = laid
    }
    return recording
}
