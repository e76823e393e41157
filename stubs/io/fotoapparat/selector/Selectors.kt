/*
 * Stand-in for Fotoapparat's selectors (io.fotoapparat.selector), not served: each picks one of the
 * values a camera offers, or none.
 */
package io.fotoapparat.selector

enum class LensPosition { Back, Front }

enum class Flash { Off, Torch }

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?

typealias FlashSelector = Iterable<Flash>.() -> Flash?

fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.Back } }

fun off(): FlashSelector = { firstOrNull { it == Flash.Off } }

fun torch(): FlashSelector = { firstOrNull { it == Flash.Torch } }

/** The first selector that finds a value. */
fun <T> firstAvailable(vararg selectors: Iterable<T>.() -> T?): Iterable<T>.() -> T? =
    { selectors.asSequence().mapNotNull { it(this) }.firstOrNull() }
