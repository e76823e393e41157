package com.garmevex.dictate.ui.dialog

import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.LensPositionSelector

/**
 * The lens and the settings a camera dialog starts its camera with.
 */
class ConfigHolder(
    val lensPosition: LensPositionSelector,
    val cameraConfiguration: CameraConfiguration
)
