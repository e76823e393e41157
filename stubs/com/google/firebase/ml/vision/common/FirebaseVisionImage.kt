/*
 * Stand-in for Firebase ML Kit's FirebaseVisionImage (firebase-ml-vision, not served): an image to
 * detect things in, as the bytes of a camera frame.
 */
package com.google.firebase.ml.vision.common

class FirebaseVisionImage private constructor(val bytes: ByteArray, val metadata: FirebaseVisionImageMetadata) {

    companion object {
        @JvmStatic
        fun fromByteArray(bytes: ByteArray, metadata: FirebaseVisionImageMetadata) = FirebaseVisionImage(bytes, metadata)
    }
}
