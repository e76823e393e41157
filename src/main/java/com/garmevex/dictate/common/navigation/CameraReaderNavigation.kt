package com.garmevex.dictate.common.navigation

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.garmevex.dictate.navigation.DialogHelper

/**
 * Opens the barcode/QR reader through the router and hands back the scanned text.
 */
object CameraReaderNavigation {
    fun DialogHelper.openCameraReader(owner: LifecycleOwner, observer: Observer<String>) =
        openCameraReaderDialog(false, owner, observer)
}
