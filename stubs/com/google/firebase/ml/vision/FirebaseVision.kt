/*
 * Stand-in for Firebase ML Kit's vision entry point (com.google.firebase:firebase-ml-vision), which
 * is not served. Its barcode detector does the work with the ZXing decoder (com.google.zxing:core).
 * Only the members the app calls.
 */
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector

class FirebaseVision private constructor() {

    val visionBarcodeDetector: FirebaseVisionBarcodeDetector = FirebaseVisionBarcodeDetector()

    companion object {
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance(): FirebaseVision = instance
    }
}
