package com.garmevex.dictate.rules.helper

/** The mixed recording of a dictation (WAV), in the recordings folder. */
fun nameOfMasterFile(uuid: String): String = "$uuid.wav"

/** The take recorded as layer number position of a dictation (WAV), in the recordings folder. */
fun nameOfLayerFile(uuid: String, position: Int): String = "${uuid}_$position.wav"

/** Samples per second of the recorder's takes (16-bit mono PCM). */
const val RECORDING_SAMPLE_RATE = 44100
