package com.garmevex.dictate.rules.domain.interactor.mixer

/** The file a mix is written as. Only WAV can be written here: no Opus or Vorbis encoder is at hand. */
enum class MixOutputFormat {
    WAV
}

/** How a mix's samples are stored in its file. */
enum class MixEncoder {
    PCM_16BIT
}
