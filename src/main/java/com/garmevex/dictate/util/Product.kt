package com.garmevex.dictate.util

/** The products the app is built as; this build is "cappagh". */
enum class Product(val flavor: String) {
    DICTATE("dictate"),
    STAT("stat"),
    ASDON("asdon"),
    CAPPAGH("cappagh"),
    SSC("ssc"),
    BEACON("beacon"),
    SPEECH_WRITE("speechwrite"),
    GALWAY_CLINIC("galwayclinic"),
    EVERGREEN("evergreen");

    val key: String get() = flavor

    val code: String get() = flavor

    fun siteKey(): String = flavor
}
