/*
 * Shows a back-camera preview in a dialog, saves one photo as a JPEG in a temporary attachment
 * folder and passes its file Uri to the previous navigation entry. The Fotoapparat instance is
 * built lazily from the inflated CameraView, so it is first touched in onStart or after a
 * permission grant. Those are also the places where the camera starts and the close, shutter and
 * flash buttons are bound. onStop stops the camera only when permissions are held, the same
 * condition onStart uses to start it.
 */
package com.garmevex.dictate.ui.dialog

import android.net.Uri
import android.widget.ImageButton
import androidx.navigation.fragment.findNavController
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.permission.PermissionHelper
import com.garmevex.dictate.rules.helper.createTempAttachmentFolder
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.util.FileDirectories
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.selector.back
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch
import io.fotoapparat.view.CameraView
import java.io.File
import java.util.UUID

class CameraPhotoDialog : BaseDialog() {
    /**
     * Tracks the flash toggle: false means the next tap asks for torch and shows the flash-on
     * icon, and true means the next tap turns flash off and shows the flash-off icon.
     */
    private var flashOn = false
    private val permissionHelper: PermissionHelper by lazy { PermissionHelper(this) }
    override fun getLayoutId() = R.layout.dialog_camera_photo
    override fun usesTransparentStatus() = false

    override fun dismissCard(millis: Long) {
        dismiss()
    }

    companion object {
        /**
         * Fully qualified class name, returned by resultKey; savePhoto stores the photo Uri under
         * it, so the receiving screen reads the same key.
         */
        val TAG = CameraPhotoDialog::class.java.name
        fun resultKey(): String = TAG
        fun newInstance() = CameraPhotoDialog()
    }

    /**
     * Created on first use because it needs a context and the inflated view; touching it before
     * the view exists would make requireView throw.
     */
    private val fotoapparat: Fotoapparat by lazy {
        Fotoapparat(
            context = requireContext(),
            view = requireView().findViewById<CameraView>(ViewIds.cameraView),
            lensPosition = back()
        )
    }

    private fun bindControls() {
        //Bind the camera's controls;
        requireView().findViewById<ImageButton>(ViewIds.closeButton).setOnClickListener {
            navigator.closeDialog()
        }
        requireView().findViewById<FloatingActionButton>(ViewIds.takePhotoButton).setOnClickListener {
            savePhoto()
        }
        requireView().findViewById<ImageButton>(ViewIds.flashlightButton)
            .setOnClickListener {
                // The icon and flashOn are updated inside the branch that picks the mode, so each
                // tap flips both together with the camera setting.
                fotoapparat.updateConfiguration(
                    UpdateConfiguration(
                        flashMode = if (!flashOn) {
                            requireView().findViewById<ImageButton>(ViewIds.flashlightButton)
                                .setImageResource(
                                    R.drawable.ic_baseline_flash_on_24px
                                )
                            flashOn = true
                            // Torch if the camera supports it, otherwise off.
                            firstAvailable(
                                torch(),
                                off()
                            )
                        } else {
                            requireView().findViewById<ImageButton>(ViewIds.flashlightButton)
                                .setImageResource(
                                    R.drawable.ic_baseline_flash_off_24px
                                )
                            flashOn = false
                            off()
                        }
                    )
                )
            }
    }

    private fun savePhoto() {
        val tempAttachmentsFolder =
            createTempAttachmentFolder(File(FileDirectories.getRootPath(requireContext())))

        // A random UUID name keeps repeated captures in the same temp folder apart, so two shots
        // give two distinct .jpg files.
        val photoFile = File(tempAttachmentsFolder, "${UUID.randomUUID()}.jpg")

        val result = fotoapparat.takePicture().saveToFile(photoFile)
        // whenDone runs after the picture has been written to photoFile, so the Uri handed on
        // points to a finished file.
        result.whenDone {
            // Hand the saved photo back to the previous screen
            findNavController().previousBackStackEntry?.savedStateHandle?.set(TAG, Uri.fromFile(photoFile))
            // Runs even when there is no previous back-stack entry; in that case the ?. chain
            // above skips storing the Uri.
            navigator.closeDialog()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a grant starts the camera and binds the controls here; on denial nothing in this
        // method starts the camera.
        if (permissionHelper.isPermissionGranted(requestCode, permissions, grantResults)) {
            (activity as? HomeActivity)?.skipNextResume = true
            fotoapparat.start()
            //Bind the camera's controls;
            bindControls()
        }
    }

    override fun onStart() {
        super.onStart()
        if (permissionHelper.hasPermissions()) {
            fotoapparat.start()
            //Bind the camera's controls;
            bindControls()
        } else {
            permissionHelper.requestPermissions()
        }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onStart, which only starts the camera when permissions are held.
        if (permissionHelper.hasPermissions()) {
            fotoapparat.stop()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
