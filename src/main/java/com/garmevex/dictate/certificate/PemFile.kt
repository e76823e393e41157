package com.garmevex.dictate.certificate

/** The certificates that come with the app (res/raw): production's and rocks'. */
enum class PemFile(private val fileName: String) {
    TPRO_PEM("tpro.pem"),
    TPRO_ROCKS_PEM("tpro_rocks.pem");

    fun fileName(): String = fileName
}
