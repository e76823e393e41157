/*
 * Stand-in for Fotoapparat's Resolution (io.fotoapparat.parameter), not served: a size the camera
 * offers, in pixels.
 */
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int)
