/*
 * Stand-in for Fotoapparat's CameraConfiguration (io.fotoapparat.configuration), not served: the
 * camera's settings when it starts, and what its preview frames are handed to.
 */
package io.fotoapparat.configuration

import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.FocusModeSelector
import io.fotoapparat.selector.FpsRangeSelector
import io.fotoapparat.selector.ResolutionSelector
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.off
import io.fotoapparat.selector.autoFocus

class CameraConfiguration(
    val flashMode: FlashSelector = off(),
    val focusMode: FocusModeSelector = autoFocus(),
    val frameProcessor: FrameProcessor? = null,
    val previewResolution: ResolutionSelector = highestResolution(),
    val previewFpsRange: FpsRangeSelector = highestFps()
)
