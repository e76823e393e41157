/*
 * Runs a live back-camera preview in a dialog and feeds its frames to the Firebase ML Kit barcode
 * detector. When exactly one code is found, its display value is returned through setResultValue
 * under the class-name key. Frames go from Fotoapparat's frame processor into processFrame, and
 * the processing flag lets only one frame through at a time. The detector's callbacks either pass
 * the barcodes to handleBarcodes or start a one-second cooldown that later clears both processing
 * and cooldown. The camera is built lazily from the inflated view, started in onStart or after a
 * permission grant, and stopped in onStop when permissions are held.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.permission.PermissionHelper
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.ui.activity.HomeActivity
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.preview.Frame
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.lowestResolution
import io.fotoapparat.selector.off
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.torch
import io.fotoapparat.selector.wideRatio
import io.fotoapparat.view.CameraView

class CameraReaderDialog : BaseDialog() {
    /**
     * Read from saved state and then from arguments in onCreate, and written back in
     * onSaveInstanceState.
     */
    private var fromSubjectList: Boolean = false
    private var flashOn = false
    private val permissionHelper: PermissionHelper by lazy { PermissionHelper(this) }
    /**
     * True while a frame is being analysed or waiting out the cooldown; frames arriving meanwhile
     * are dropped.
     */
    private var processing: Boolean = false
    private var cooldown: Boolean = false
    override fun getLayoutId() = R.layout.dialog_camera_reader
    override fun usesTransparentStatus() = false

    override fun dismissCard(millis: Long) {
        dismiss()
    }

    companion object {
        val TAG = CameraReaderDialog::class.java.name
        fun resultKey(): String = TAG
        fun getTag(): String = TAG
        fun getDialogClassName(): String = TAG
    }

    /**
     * Built when the dialog object is constructed, before any view exists, and the frame processor
     * calls processFrame on this instance for each preview frame. Preview size is tried in order:
     * exact 1920x1080 wide, exact 1280x720 wide, largest wide, largest standard, smallest
     * standard. For example, a camera offering 1280x720 but not 1920x1080 in wide ratio gets
     * 1280x720.
     */
    private val configHolder =
        ConfigHolder(
            back(),
            CameraConfiguration(
                flashMode = autoFlash(),
                focusMode = firstAvailable(
                    continuousFocusPicture(),
                    autoFocus()
                ),
                frameProcessor = {
                    processFrame(it)
                },
                previewResolution = firstAvailable(
                    wideRatio({ find { it.width == 1920 && it.height == 1080 } }),
                    wideRatio({ find { it.width == 1280 && it.height == 720 } }),
                    wideRatio(highestResolution()),
                    standardRatio(highestResolution()),
                    standardRatio(lowestResolution())
                ),
                previewFpsRange = highestFps()
            )
        )

    /**
     * Created on first use from the inflated CameraView with the configuration above, so it must
     * not be touched before the view exists.
     */
    private val fotoapparat: Fotoapparat by lazy {
        Fotoapparat(
            context = requireContext(),
            view = requireView().findViewById<CameraView>(ViewIds.cameraView),
            lensPosition = configHolder.lensPosition,
            cameraConfiguration = configHolder.cameraConfiguration
        )
    }

    private fun bindControls() {
        //Bind the camera's controls;
        requireView().findViewById<ImageButton>(ViewIds.closeButton).setOnClickListener {
            navigator.dismiss()
        }

        requireView().findViewById<ImageButton>(ViewIds.flashlightButton)
            .setOnClickListener {
                // Replaces the initial autoFlash mode: torch when supported, otherwise off, and a
                // second tap sets off.
                fotoapparat.updateConfiguration(
                    UpdateConfiguration(
                        flashMode = if (!flashOn) {
                            requireView().findViewById<ImageButton>(ViewIds.flashlightButton)
                                .setImageResource(
                                    R.drawable.ic_baseline_flash_on_24px
                                )
                            flashOn = true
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is read first and arguments second, so a non-null arguments bundle wins. For
        // example, saved true with argument false leaves false, and a key missing from the
        // arguments also gives false.
        if (savedInstanceState != null) {
            fromSubjectList = savedInstanceState.getBoolean("fromSubjectList")
        }

        arguments?.let {
            fromSubjectList = it.getBoolean("fromSubjectList")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("fromSubjectList", fromSubjectList)
        super.onSaveInstanceState(outState)
    }

    private fun processFrame(frame: Frame) {
        if (processing) return
        // Set before detection starts; only the delayed callback posted by scheduleCooldown clears
        // it.
        processing = true
        // Maps the frame rotation in degrees to the detector's constant, so 90 becomes
        // ROTATION_90; any other value throws.
        val rotation =
            when (frame.rotation) {
                0 -> FirebaseVisionImageMetadata.ROTATION_0
                90 -> FirebaseVisionImageMetadata.ROTATION_90

                180 -> FirebaseVisionImageMetadata.ROTATION_180
                270 -> FirebaseVisionImageMetadata.ROTATION_270
                else -> {
                    throw IllegalArgumentException()
                }
            }
        // Describes the raw preview bytes as NV21 with the frame's own width and height, so the
        // detector can decode the buffer.
        val metadata = FirebaseVisionImageMetadata.Builder()
            .setWidth(frame.size.width)
            .setHeight(frame.size.height)
            .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
            .setRotation(rotation)
            .build()
        val image = FirebaseVisionImage.fromByteArray(frame.image, metadata)
        val detector = FirebaseVision.getInstance().visionBarcodeDetector
        // Task listeners added without an executor run on the main thread, where handleBarcodes
        // touches views and scheduleCooldown creates its Handler.
        detector.detectInImage(image)
            .addOnSuccessListener { barcodes ->
                if (barcodes.isEmpty()) {
                    // No code in this frame, so the next frame is analysed one second later.
                    scheduleCooldown()
                } else {
                    handleBarcodes(barcodes)
                }
            }
            .addOnFailureListener {
                it.printStackTrace()
                // A failed detection is printed and retried on a later frame after the same
                // cooldown.
                scheduleCooldown()
            }
    }

    private fun handleBarcodes(barcodes: List<FirebaseVisionBarcode>) {
        if (barcodes.isEmpty()) {
            showNoBarcodeMessage()
            requireView().findViewById<ImageView>(ViewIds.cameraViewResult).visibility = View.GONE
            requireView().findViewById<ImageView>(ViewIds.cameraViewResult).setImageBitmap(null)
            requireView().findViewById<CameraView>(ViewIds.cameraView).visibility = View.VISIBLE
            if (permissionHelper.hasPermissions()) {
                fotoapparat.start()
            } else {
                permissionHelper.requestPermissions()
            }
            return
        }

        // With more than one barcode in view, no value is chosen, the live preview is shown again
        // and the next frame is analysed after the cooldown.
        if (barcodes.size > 1) {
            scheduleCooldown()
            requireView().findViewById<ImageView>(ViewIds.cameraViewResult).visibility = View.GONE
            requireView().findViewById<ImageView>(ViewIds.cameraViewResult).setImageBitmap(null)
            requireView().findViewById<CameraView>(ViewIds.cameraView).visibility = View.VISIBLE
            if (permissionHelper.hasPermissions()) {
                fotoapparat.start()
            } else {
                permissionHelper.requestPermissions()
            }
            return
        }
        // Exactly one barcode is left at this point. processing stays true, so later frames are
        // dropped after the value is reported.
        val barcode = barcodes.first()
        if (flashOn) {
            flashOn = false
            fotoapparat.updateConfiguration(
                UpdateConfiguration(
                    flashMode = off()
                )
            )
        }
        // Passes the barcode's displayValue under the class-name key, the same key that resultKey
        // returns.
        setResultValue(CameraReaderDialog.TAG, barcode.displayValue)
    }

    // Lets the next frame be analysed one second after a scan found no single code
    private fun scheduleCooldown() {
        // A second call while a reset is pending returns here, so only one reset is queued.
        if (cooldown) {
            return
        }
        cooldown = true
        try {
            // Handler() binds to the calling thread's looper, and 1000 ms later both flags clear.
            // If construction throws, the exception goes to LoggerDelegate's emitter and the flags
            // stay set.
            Handler().postDelayed({
                cooldown = false
                processing = false
            }, 1000)
        } catch (exc: Exception) {
            LoggerDelegate.emitter?.invoke(exc)
        }
    }

    private fun showNoBarcodeMessage() {
        Snackbar.make(
            requireView().findViewById<FrameLayout>(ViewIds.root),
            R.string.no_bar_code_qr_detected,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (permissionHelper.isPermissionGranted(requestCode, permissions, grantResults)) {
            (activity as? HomeActivity)?.skipNextResume = true
            startScanning()
        }
    }

    private fun startScanning() {
        // Starting the camera builds the lazy Fotoapparat, which needs the view, so this runs only
        // from onStart or after a permission grant.
        fotoapparat.start()
        bindControls()
        requireView().findViewById<CameraView>(ViewIds.cameraView).visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        if (permissionHelper.hasPermissions()) {
            startScanning()
        } else {
            permissionHelper.requestPermissions()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops only when permissions are held, the same condition onStart uses before starting.
        if (permissionHelper.hasPermissions()) {
            fotoapparat.stop()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
