/*
 * Stand-in for Fotoapparat's selectors (io.fotoapparat.selector), not served: each picks one of the
 * values a camera offers, or none.
 */
package io.fotoapparat.selector

import io.fotoapparat.parameter.Resolution
import kotlin.math.abs

/**
 * The library also has an External lens; this stub's device offers only these two.
 */
enum class LensPosition { Back, Front }

/**
 * The library also has On and AutoRedEye flash modes.
 */
enum class Flash { Off, Torch, Auto }

/**
 * The library has more focus modes than these two, such as Fixed and Macro.
 */
enum class FocusMode { Auto, ContinuousFocusPicture }

class FpsRange(val min: Int, val max: Int)

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?

typealias FlashSelector = Iterable<Flash>.() -> Flash?

typealias FocusModeSelector = Iterable<FocusMode>.() -> FocusMode?

typealias FpsRangeSelector = Iterable<FpsRange>.() -> FpsRange?

typealias ResolutionSelector = Iterable<Resolution>.() -> Resolution?

fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.Back } }

fun off(): FlashSelector = { firstOrNull { it == Flash.Off } }

fun torch(): FlashSelector = { firstOrNull { it == Flash.Torch } }

fun autoFlash(): FlashSelector = { firstOrNull { it == Flash.Auto } }

fun autoFocus(): FocusModeSelector = { firstOrNull { it == FocusMode.Auto } }

fun continuousFocusPicture(): FocusModeSelector = { firstOrNull { it == FocusMode.ContinuousFocusPicture } }

fun highestFps(): FpsRangeSelector = { maxByOrNull { it.max } }

fun highestResolution(): ResolutionSelector = { maxByOrNull { it.width * it.height } }

fun lowestResolution(): ResolutionSelector = { minByOrNull { it.width * it.height } }

/** The selector's choice among the 16:9 sizes. */
fun wideRatio(selector: ResolutionSelector): ResolutionSelector = { filter { abs(it.width * 9 - it.height * 16) < it.height }.selector() }

/** The selector's choice among the 4:3 sizes. */
fun standardRatio(selector: ResolutionSelector): ResolutionSelector = { filter { abs(it.width * 3 - it.height * 4) < it.height }.selector() }

/** The first selector that finds a value. */
fun <T> firstAvailable(vararg selectors: Iterable<T>.() -> T?): Iterable<T>.() -> T? =
    { selectors.asSequence().mapNotNull { it(this) }.firstOrNull() }
