/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat), which is not served. The camera is
 * a device: the "picture" is the frame the CameraView holds (one a test supplies, else a plain
 * image of the view's size), written as a JPEG, so the app's own saving and upload run on it.
 * Only the members the app calls.
 */
package io.fotoapparat

import android.content.Context
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.Flash
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.selector.off
import io.fotoapparat.view.CameraView

class Fotoapparat(
    context: Context,
    private val view: CameraView,
    lensPosition: LensPositionSelector = back()
) {
    /** The lens chosen from the device's lenses (a back and a front one). */
    val lens: LensPosition? = lensPosition(listOf(LensPosition.Back, LensPosition.Front))

    /** The flash mode chosen from the device's modes. */
    var flash: Flash? = off()(deviceFlashModes)
        private set

    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flashMode?.let { selector: FlashSelector -> flash = selector(deviceFlashModes) }
    }

    fun takePicture(): PhotoResult = PhotoResult(view.capture())

    private companion object {
        val deviceFlashModes = listOf(Flash.Off, Flash.Torch)
    }
}
