/*
 * Stand-in for Firebase ML Kit's FirebaseVisionImageMetadata (firebase-ml-vision, not served): the
 * size, format and rotation of an image's bytes.
 */
package com.google.firebase.ml.vision.common

class FirebaseVisionImageMetadata private constructor(
    val width: Int,
    val height: Int,
    val format: Int,
    val rotation: Int
) {
    class Builder {
        private var width = 0
        private var height = 0
        private var format = IMAGE_FORMAT_NV21
        private var rotation = ROTATION_0

        fun setWidth(width: Int) = apply { this.width = width }

        fun setHeight(height: Int) = apply { this.height = height }

        fun setFormat(format: Int) = apply { this.format = format }

        fun setRotation(rotation: Int) = apply { this.rotation = rotation }

        fun build() = FirebaseVisionImageMetadata(width, height, format, rotation)
    }

    companion object {
        const val IMAGE_FORMAT_NV21 = 17
        const val ROTATION_0 = 0
        const val ROTATION_90 = 1
        const val ROTATION_180 = 2
        const val ROTATION_270 = 3
    }
}
