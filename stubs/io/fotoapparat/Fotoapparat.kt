/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat), which is not served. The camera is
 * a device: the "picture" is the frame the CameraView holds (one a test supplies, else a plain
 * image of the view's size), written as a JPEG, so the app's own saving and upload run on it.
 * While it runs, the same frame goes to the configuration's frame processor, as NV21 preview
 * frames on a thread of their own, ten a second. Only the members the app calls.
 */
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.Flash
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView
import kotlin.concurrent.thread

class Fotoapparat(
    context: Context,
    private val view: CameraView,
    lensPosition: LensPositionSelector = back(),
    private val cameraConfiguration: CameraConfiguration = CameraConfiguration()
) {
    /** The lens chosen from the device's lenses (a back and a front one). */
    val lens: LensPosition? = lensPosition(listOf(LensPosition.Back, LensPosition.Front))

    /** The flash mode chosen from the device's modes. */
    var flash: Flash? = cameraConfiguration.flashMode(deviceFlashModes)
        private set

    @Volatile
    var isStarted = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        val frameProcessor = cameraConfiguration.frameProcessor ?: return
        thread {
            while (isStarted) {
                frameProcessor(preview(view.capture()))
                Thread.sleep(100)
            }
        }
    }

    fun stop() {
        isStarted = false
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flashMode?.let { selector: FlashSelector -> flash = selector(deviceFlashModes) }
    }

    fun takePicture(): PhotoResult = PhotoResult(view.capture())

    // The frame as the camera's preview gives it: its light as NV21's Y plane, no colour.
    private fun preview(bitmap: Bitmap): Frame {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = ByteArray(width * height * 3 / 2) { 128.toByte() }
        pixels.forEachIndexed { i, p ->
            image[i] = ((299 * (p shr 16 and 0xff) + 587 * (p shr 8 and 0xff) + 114 * (p and 0xff)) / 1000).toByte()
        }
        return Frame(Resolution(width, height), image, 0)
    }

    private companion object {
        val deviceFlashModes = listOf(Flash.Off, Flash.Torch, Flash.Auto)
    }
}
