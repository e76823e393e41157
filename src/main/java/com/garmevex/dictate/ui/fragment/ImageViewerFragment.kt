/*
 * Shows a stored image attachment in a zoomable TouchImageView with a close button. The attachment
 * comes from the saved state, or from the arguments if there is no saved state. Its file, named
 * from its id and format, is read from the download directory and set on the main thread inside a
 * coroutine. A single tap shows the close button and schedules a fade-out 5 seconds later. The
 * animating flag lets only one fade run at a time.
 */
package com.garmevex.dictate.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import com.ortiz.touchview.TouchImageView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.core.util.withListeners
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.util.FileDirectories
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImageViewerFragment : BaseDictateFragment() {

    /**
     * This coroutine sets the image; it is cancelled before a new load starts and again in
     * onDestroy.
     */
    private var loadJob: Job? = null
    /**
     * This flag is true while a close-button fade runs; animateCloseButton returns early while it
     * is set.
     */
    private var animating = false
    /**
     * This stays null until the load coroutine runs, so it is only filled in once the image has
     * been set.
     */
    private var attachment: TaskAttachment? = null

    override fun getLayoutResId() = R.layout.fragment_image_viewer

    override fun onDestroy() {
        super.onDestroy()
        loadJob?.cancel()
        loadJob = null
        attachment = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Puts the current attachment into the state bundle under TaskAttachment.TAG; the value is
        // null if the load has not run yet.
        outState.putParcelable(TaskAttachment.TAG, attachment)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        loadAttachment(savedInstanceState)
    }

    private fun bindListeners() {
        requireView().findViewById<ImageButton>(ViewIds.closeButton).setOnClickListener {
            // Disabling the button right away prevents a second click from sending another
            // dismiss.
            it.isEnabled = false
            dialogHelper.dismissWithResponse()
        }
        requireView().findViewById<TouchImageView>(ViewIds.imageView).setOnDoubleTapListener(
            object : GestureDetector.OnDoubleTapListener {
                override fun onSingleTapConfirmed(event: MotionEvent?): Boolean {
                    // Passing false makes the button fully opaque and enabled again.
                    animateCloseButton(false)
                    // Fade the close button out again after a while
                    try {
                        // Every single tap posts its own callback, so several quick taps lead to
                        // several fade-out calls 5 seconds later.
                        Handler().postDelayed({
                            if (isAdded) {
                                animateCloseButton(true)
                            }
                        }, 5000L)
                    } catch (e: Exception) {
                        LoggerDelegate.emitter?.invoke(e)
                    }
                    return true
                }

                // Double taps are not handled by this listener.
                override fun onDoubleTap(event: MotionEvent?): Boolean = false

                override fun onDoubleTapEvent(event: MotionEvent?): Boolean = false
            }
        )
    }

    /**
     * A true argument fades the button to alpha 0 over 500 ms, and a false argument restores it to
     * alpha 1 over 250 ms. The enabled state changes at once, not when the fade ends. A call made
     * while a fade is running is dropped; for example, a tap during a fade-out leaves the button
     * hidden.
     */
    private fun animateCloseButton(fadeOut: Boolean) {
        if (animating)
            return
        animating = true
        requireView().findViewById<ImageButton>(ViewIds.closeButton).isEnabled = !fadeOut
        val animator = requireView().findViewById<ImageButton>(ViewIds.closeButton).animate()
            .alpha(if (fadeOut) 0f else 1f)
            .setDuration(if (fadeOut) 500 else 250)
        // The end and cancel callbacks both clear the flag, so a cancelled fade does not block
        // later ones.
        animator.withListeners(
            onEnd = {
                animating = false
            },
            onCancel = {
                animating = false
            }
        )
        animator.start()
    }

    private fun loadAttachment(savedInstanceState: Bundle?) {
        // Saved state is preferred over arguments, so a recreated fragment reloads from its own
        // saved bundle.
        val bundle = savedInstanceState ?: arguments
        context?.also { context ->
            bundle?.also { bundle ->
                bundle.getParcelable<TaskAttachment>("TaskAttachment")?.also {
                    // The TaskAttachment.TAG entry is removed from whichever bundle was used.
                    bundle.remove(TaskAttachment.TAG)
                    val path = FileDirectories.getDownloadDirectory(context)
                    val directory = File(path)
                    loadJob?.cancel()
                    // Any earlier load job is cancelled first, so only the latest load sets the
                    // image; the Main dispatcher is used because the view is touched.
                    loadJob = GlobalScope.launch(context = Dispatchers.Main) {
                        attachment = it
                        // For example, an id of 42 with format jpg resolves to 42.jpg inside the
                        // download directory.
                        requireView().findViewById<TouchImageView>(ViewIds.imageView).setImageURI(Uri.fromFile(File(directory, "${it.id}.${it.format}")))
                    }
                }
            }
        }
    }
}
