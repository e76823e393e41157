package com.garmevex.dictate.rules.domain.interactor.mixer

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 16-bit mono PCM in a WAV file: the recorder's takes and the mixes made from them. */
object Wav {
    const val HEADER_SIZE = 44

    /** The 44-byte header of a WAV file holding dataBytes bytes of 16-bit mono samples. */
    fun header(sampleRate: Int, dataBytes: Int): ByteArray =
        ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
            put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(dataBytes)
        }.array()

    fun write(file: File, sampleRate: Int, samples: ShortArray) {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.asShortBuffer().put(samples)
        file.outputStream().use {
            it.write(header(sampleRate, samples.size * 2))
            it.write(data.array())
        }
    }

    /** The sample rate and the samples of a 16-bit mono WAV file. */
    fun read(file: File): Pcm {
        val buffer = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(buffer.remaining() >= 12 && buffer.int == 0x46464952 && buffer.getInt(8) == 0x45564157) { "Not a WAV file: $file" }
        buffer.position(12)
        var sampleRate = 0
        while (buffer.remaining() >= 8) {
            val id = buffer.int
            val size = buffer.int
            val start = buffer.position()
            when (id) {
                0x20746d66 -> {  // "fmt "
                    require(buffer.getShort(start + 2).toInt() == 1 && buffer.getShort(start + 14).toInt() == 16) { "Not 16-bit mono PCM: $file" }
                    sampleRate = buffer.getInt(start + 4)
                }
                0x61746164 -> {  // "data"
                    val samples = ShortArray(minOf(size, buffer.remaining()) / 2)
                    buffer.asShortBuffer().get(samples)
                    return Pcm(sampleRate, samples)
                }
            }
            buffer.position(minOf(buffer.limit(), start + size + size % 2))
        }
        throw IllegalArgumentException("No samples in $file")
    }

    /** How long the samples of a WAV file written by the recorder last, in milliseconds. */
    fun durationMillis(file: File): Long {
        val pcm = read(file)
        return pcm.samples.size * 1000L / pcm.sampleRate
    }

    class Pcm(val sampleRate: Int, val samples: ShortArray)
}
