/*
 * Opens the image viewer for an attachment and the camera dialog, navigating from the attached
 * fragment. takePhoto also observes the dialog's Uri result for the owner fragment.
 */
package com.garmevex.dictate.navigation

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.ui.dialog.CameraPhotoDialog
import com.garmevex.dictate.ui.fragment.TaskAttachmentFragmentDirections

/**
 * attach must be called before the other methods; they navigate through the attached screen's
 * NavController.
 */
class TaskAttachmentsNavigator : TaskAttachmentsRouter {
    private lateinit var fragment: Fragment

    override fun attach(fragment: Fragment) {
        this.fragment = fragment
    }

    override fun openImageAttachment(attachment: TaskAttachment) {
        NavHostFragment.findNavController(fragment).navigate(TaskAttachmentFragmentDirections.toImageViewer(attachment))
    }

    override fun takePhoto(owner: Fragment, block: (Uri) -> Unit) {
        // One NavController is used both to observe and to navigate, so the observer is in place
        // before the camera dialog opens.
        val navController = NavHostFragment.findNavController(fragment)
        // A null Uri is dropped, so block runs only with a photo's Uri.
        DialogHelper.observeResult(navController, owner, Observer<Uri?> { it?.let(block) }, CameraPhotoDialog.resultKey())
        navController.navigate(TaskAttachmentFragmentDirections.toCameraPhoto())
    }
}
