/*
 * Stand-in for Firebase ML Kit's barcode detector (firebase-ml-vision, not served). The codes in an
 * image's light (the Y plane of its NV21 bytes) are read by ZXing (com.google.zxing:core), off the
 * main thread; the task's listeners hear of them on the main thread, as the real detector's do.
 */
package com.google.firebase.ml.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

class FirebaseVisionBarcodeDetector internal constructor() {

    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionBarcode>> {
        val source = TaskCompletionSource<List<FirebaseVisionBarcode>>()
        executor.execute {
            try {
                source.setResult(decode(image))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    private fun decode(image: FirebaseVisionImage): List<FirebaseVisionBarcode> {
        val width = image.metadata.width
        val height = image.metadata.height
        val light = PlanarYUVLuminanceSource(image.bytes, width, height, 0, 0, width, height, false)
        val reader = GenericMultipleBarcodeReader(MultiFormatReader())
        return try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(light)), mapOf(DecodeHintType.TRY_HARDER to true))
                .distinctBy { it.text }
                .map { FirebaseVisionBarcode(it.text, it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable).apply { isDaemon = true } }
    }
}
