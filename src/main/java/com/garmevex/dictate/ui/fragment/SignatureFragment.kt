/*
 * Lets the user draw a signature and returns it as a scaled bitmap, or null, through
 * updateSavedStateHandle under TAG before dismissing. onViewCreated sets the initial button label
 * and toolbar, then after 500 ms wires the buttons, the pad listener, the label animation and the
 * hidden bottom sheet. The action button either delivers null for an empty pad or calls
 * showPreview. showPreview fills signatureBitmap, which rotate replaces and approve scales to
 * 240x120 before delivering it. signatureBitmap and bottomSheetBehavior are shared by these steps
 * and stay null until the delayed setup and preview have run.
 */
package com.garmevex.dictate.ui.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionManager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.util.ClearableFragment
import com.garmevex.dictate.util.helper.processSignature
import kotlinx.android.synthetic.main.fragment_signature.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignatureFragment : BaseDictateFragment(), ClearableFragment {

    /**
     * Null until showPreview runs; rotation replaces it, so approve scales whatever orientation is
     * currently shown.
     */
    private var signatureBitmap: Bitmap? = null
    /**
     * Assigned only inside the delayed setup; the safe calls in cancel and showPreview make them
     * no-ops before then.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = null
    /**
     * A single instance, so the remove-then-add in onViewCreated cannot register it twice.
     */
    private val bottomSheetCallback = PreviewSheetCallback(this)

    companion object {
        // The fully qualified class name; it is also the key under which the signature result is
        // stored.
        val TAG: String = SignatureFragment::class.java.name
        fun key(): String = TAG
        fun getTag(): String = TAG
        fun newInstance() = SignatureFragment()
    }

    override fun isClearable(): Boolean {
        return isFromSettings()
    }

    private fun isFromSettings(): Boolean {
        // A missing arguments bundle or an absent key both count as not from settings.
        return arguments?.getBoolean("fromSettings") ?: false
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_signature
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFromSettings()) {
            // The menu is enabled only in the settings flow, matching the up button that
            // setupToolbar shows there.
            setHasOptionsMenu(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up closes the dialog without storing any result.
                dialogHelper.dismiss()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Updates save button text depending if user has signature.
     */
    private fun updateSaveButton(padEmpty: Boolean) {
        // From settings the label always reads save; otherwise an empty pad offers later, e.g.
        // right after clearing.
        if (isFromSettings()) {
            buttonSignatureAction.setText(R.string.save_signature)
        } else {
            val btnLabel  = if (padEmpty) R.string.later else R.string.save_signature
            buttonSignatureAction.setText(btnLabel)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The label starts in its empty-pad form because the pad listener is attached only after
        // the delay.
        updateSaveButton(true)
        setupToolbar()

        try {
            Handler().postDelayed({
                // The delayed body can run after the fragment is detached, so views are touched
                // only while it is still added.
                if (isAdded) {
                    setupButtons()
                    setupSignaturePad()
                    animateSignatureLabel()
                    // The preview sheet starts hidden and opens only from showPreview.
                    BottomSheetBehavior.from(bottomSheetPreview)?.let { bsb ->
                        bsb.state = BottomSheetBehavior.STATE_HIDDEN
                        bsb.removeBottomSheetCallback(bottomSheetCallback)
                        bsb.addBottomSheetCallback(bottomSheetCallback)
                        bottomSheetBehavior = bsb
                    }
                }
            }, 500)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    private fun setupToolbar() {
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)?.supportActionBar?.apply {
            if (isFromSettings()) {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
            setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * Rotates the signature bitmap by the given degrees.
     */
    private fun rotateSignature(degree: Float) {
        // Does nothing when no preview bitmap exists yet.
        signatureBitmap?.let { bitmap ->
            GlobalScope.launch(Dispatchers.Default) {
                // Rotation runs on the Default dispatcher; the result is stored and shown on Main
                // so views are updated on the UI thread.
                val rotated = bitmap.rotateBitmapAsync(requireContext(), degree)
                withContext(Dispatchers.Main) {
                    signatureBitmap = rotated
                    imageViewSignaturePreview.setImageBitmap(rotated)
                }
            }
        }
    }

    /**
     * Triggers logic to animate the signature label to be on top of the pad.
     */
    private fun animateSignatureLabel() {
        try {
            // Delay the animation.
            Handler().postDelayed({
                // The margin change happens inside a delayed transition, so the label slides to 0
                // bottom margin instead of jumping.
                if (isAdded) {
                    // Animate label
                    val transitionsContainer = textViewSignatureLabel.parent as ViewGroup
                    TransitionManager.beginDelayedTransition(transitionsContainer)
                    val params = textViewSignatureLabel.layoutParams as FrameLayout.LayoutParams
                    // Update label.
                    params.bottomMargin = 0
                    textViewSignatureLabel.layoutParams = params
                }

            }, 100)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /**
     * Setups the buttons.
     */
    private fun setupButtons() {
        buttonSignatureAction.setOnClickListener {
            // An empty pad skips the preview entirely and delivers null as the result.
            if (signaturePad.isEmpty) {
                requestSignatureBitmap { it(null) }
            } else {
                showPreview()
            }
        }

        textViewSignatureClear.setOnClickListener {
            // Clearing fires onClear, which resets the label to its empty-pad text.
            signaturePad.clear()
        }

        imageButtonRotate.setOnClickListener {
            rotateSignature(180F)
        }

        cancelButton.setOnClickListener {
            // Hiding the sheet leaves the pad drawing untouched so the user can keep editing.
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }

        approveButton.setOnClickListener {
            // The stored preview bitmap is scaled first; the result is saved and the dialog
            // dismissed only when the scaled bitmap arrives.
            requestSignatureBitmap { resizeBitmapAsync(signatureBitmap, it) }
        }
    }

    /**
     * Hands the given provider a callback that stores the delivered bitmap and closes the screen.
     */
    private fun requestSignatureBitmap(provider: ((Bitmap?) -> Unit) -> Unit) {
        // The provider decides when and with what to call back; saving always precedes dismissal.
        provider { bitmap ->
            updateSavedStateHandle(TAG, bitmap)
            dialogHelper.dismiss()
        }
    }

    /**
     * Setups the signature pad.
     */
    private fun setupSignaturePad() {
        // Handle signature pad callback.
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                // Do nothing.
            }

            override fun onClear() {
                updateSaveButton(true)
            }

            override fun onSigned() {
                updateSaveButton(false)
            }

        })
    }

    /**
     * Scales the bitmap down to 240x120; the original stays, as the preview still shows it.
     */
    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        // The size is fixed regardless of aspect ratio: 800x400 keeps its 2:1 shape, 600x600 gets
        // stretched; filtering is off.
        return Bitmap.createScaledBitmap(bitmap, 240, 120, false)
    }

    /**
     * Scales the bitmap in the background and delivers the result on the main thread.
     */
    private fun resizeBitmapAsync(bitmap: Bitmap?, onResized: (Bitmap?) -> Unit) {
        // A null bitmap is reported at once on the calling thread, without launching a coroutine.
        if (bitmap == null) {
            onResized(null)
            return
        }
        // Scaling runs off the main thread, and onResized is called on Main.
        GlobalScope.launch(Dispatchers.Default) {
            val newBitmap = scaleBitmap(bitmap)
            withContext(Dispatchers.Main) {
                onResized(newBitmap)
            }
        }
    }

    /**
     * Shows the preview image in the bottom sheet.
     */
    private fun showPreview() {
        try {
            Handler().postDelayed({
                if (isAdded) {
                    // The sheet expands before the pad bitmap is processed and shown.
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                    this.signatureBitmap = signaturePad.transparentSignatureBitmap.processSignature()
                    this.signatureBitmap?.let {
                        // A portrait result, e.g. 300x500, is turned 90 degrees and
                        // rotateSignature shows it; a landscape or square one is shown as is.
                        if (it.height > it.width) {
                            rotateSignature(90F)
                        } else {
                            imageViewSignaturePreview.setImageBitmap(this.signatureBitmap)
                        }
                    }
                }
            }, 500)
        } catch (e: Exception) {
            // Failures are passed to the logger if one is set, instead of being thrown.
            LoggerDelegate.emitter?.invoke(e)
        }
    }
}
