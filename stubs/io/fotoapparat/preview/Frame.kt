/*
 * Stand-in for Fotoapparat's preview Frame (io.fotoapparat.preview), not served: one frame of the
 * camera's preview, NV21 bytes of the given size, turned by rotation degrees.
 */
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)

/** What the camera hands each preview frame to. */
typealias FrameProcessor = (Frame) -> Unit
