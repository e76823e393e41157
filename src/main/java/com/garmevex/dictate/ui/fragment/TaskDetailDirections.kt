/*
 * Builds the navigation actions that lead away from the task detail screen. Each factory call
 * returns a NavDirections that carries the action id and a Bundle of arguments. Actions without
 * arguments use ActionOnlyNavDirections. The others are private classes that write their values
 * under fixed keys, which must match the argument names read by the destination. Their equals and
 * hashCode compare the carried values, so two actions with the same arguments are equal.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskDetail
import java.io.Serializable

class TaskDetailDirections private constructor() {
  /**
   * The flag is stored under the key "Approve", with that exact capitalisation.
   */
  private class ApproveRejectDialogAction(private val Approve: Boolean) : NavDirections {
    override val actionId: Int get() = R.id.action_task_detail_to_confirm_approve_reject_dialog

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putBoolean("Approve", this.Approve)
      return result
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is ApproveRejectDialogAction && this.Approve == other.Approve
    }

    /**
     * Consistent with equals: true hashes to 1 and false hashes to 0.
     */
    override fun hashCode(): Int = if (this.Approve) 1 else 0

    override fun toString(): String =
        "ActionTaskDetailToConfirmApproveRejectDialog(Approve=${this.Approve})"
  }

  private class TaskEditorAction(
    private val taskId: Int,
    private val taskDetail: TaskDetail
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_task_detail_to_task_editor

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putInt("taskId", this.taskId)
      // The check looks at the TaskDetail class, not the instance. Parcelable is preferred, then
      // Serializable. If neither applies, the exception is thrown each time arguments is read, not
      // when the action is created.
      if (Parcelable::class.java.isAssignableFrom(TaskDetail::class.java)) {
        result.putParcelable("taskDetail", this.taskDetail)
      } else if (Serializable::class.java.isAssignableFrom(TaskDetail::class.java)) {
        result.putSerializable("taskDetail", this.taskDetail as Serializable)
      } else {
        throw UnsupportedOperationException(TaskDetail::class.java.name + 
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is TaskEditorAction && this.taskId == other.taskId &&
          this.taskDetail == other.taskDetail
    }

    /**
     * Combines both fields with a multiplier of 31. For example, taskId 2 gives 62 plus the hash
     * of the detail.
     */
    override fun hashCode(): Int = this.taskId * 31 + this.taskDetail.hashCode()

    override fun toString(): String =
        "ActionTaskDetailToTaskEditor(taskId=${this.taskId}, taskDetail=${this.taskDetail})"
  }

  private class SendBackDocumentAction(private val oldReason: String) : NavDirections {
    override val actionId: Int get() = R.id.action_task_detail_to_send_back_document_dialog

    override val arguments: Bundle get() {
      val result = Bundle()
      // The reason is passed through unchanged under the key "oldReason".
      result.putString("oldReason", this.oldReason)
      return result
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is SendBackDocumentAction && this.oldReason == other.oldReason
    }

    override fun hashCode(): Int = this.oldReason.hashCode()

    override fun toString(): String =
        "ActionTaskDetailToSendBackDocumentDialog(oldReason=${this.oldReason})"
  }

  /**
   * This is the only way to create these actions, because the outer constructor and every action
   * class are private.
   */
  companion object Factory {
    fun loadingDialog(): NavDirections = ActionOnlyNavDirections(R.id.action_loading_dialog)

    fun approveRejectDialog(Approve: Boolean): NavDirections =
        ApproveRejectDialogAction(Approve)

    fun rejectDocument(): NavDirections =
        ActionOnlyNavDirections(R.id.action_task_detail_to_reject_document)

    fun sendBackDocumentDialog(oldReason: String): NavDirections =
        SendBackDocumentAction(oldReason)

    fun taskEditor(taskId: Int, taskDetail: TaskDetail): NavDirections =
        TaskEditorAction(taskId, taskDetail)
  }
}
