package com.garmevex.dictate.rules.domain.mappable

/** How hard the Opus encoder works on a recording (its complexity setting, 0 to 10). */
enum class OpusComplexity(val value: Int) {
    LOW(0), MEDIUM(5), HIGH(10)
}
