package com.garmevex.dictate.navigation

import android.net.Uri
import androidx.fragment.app.Fragment
import com.garmevex.dictate.rules.domain.model.TaskAttachment

/**
 * Screens the task-attachments screen opens: the image viewer and the camera.
 */
interface TaskAttachmentsRouter {
    fun attach(fragment: Fragment)
    fun openImageAttachment(attachment: TaskAttachment)
    fun takePhoto(owner: Fragment, block: (Uri) -> Unit)
}
