/*
 * Builds the navigation directions that leave the task attachments screen. The camera action
 * carries no arguments. The image viewer action packs a TaskAttachment into a Bundle under the key
 * "TaskAttachment". Both the outer constructor and the argument-carrying class are private, so the
 * companion functions are the only way to obtain these directions.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import java.io.Serializable

class TaskAttachmentFragmentDirections private constructor() {
  private class ActionTaskAttachmentsToImageViewer(
    private val attachment: TaskAttachment,
  ) : NavDirections {
    override val actionId: Int
      get() = R.id.action_task_attachments_to_image_viewer

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        // Parcelable is checked before Serializable, so a type implementing both is stored as
        // Parcelable. A type implementing neither makes reading arguments throw.
        if (Parcelable::class.java.isAssignableFrom(this.attachment.javaClass)) {
          result.putParcelable("TaskAttachment", this.attachment)
        } else if (Serializable::class.java.isAssignableFrom(this.attachment.javaClass)) {
          result.putSerializable("TaskAttachment", this.attachment as Serializable)
        } else {
          throw UnsupportedOperationException(this.attachment.javaClass.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }

    /**
     * Equality and the hash code depend only on the attachment, so two directions to the same
     * attachment compare equal.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ActionTaskAttachmentsToImageViewer) return false
      if (this.attachment != other.attachment) return false
      return true
    }

    override fun hashCode(): Int {
      return attachment?.hashCode() ?: 0
    }

    override fun toString(): String {
      return "ActionTaskAttachmentsToImageViewer(TaskAttachment=$attachment)"
    }
  }

  companion object {
    fun toCameraPhoto(): NavDirections = ActionOnlyNavDirections(R.id.action_task_attachments_to_camera_photo)
    fun toImageViewer(attachment: TaskAttachment): NavDirections = ActionTaskAttachmentsToImageViewer(attachment)
  }
}
