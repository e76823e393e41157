/*
 * Builds the NavDirections objects that callers hand to the navigation controller. Each companion
 * function wraps its parameters in a private data class. That class's actionId names a graph
 * action, and its arguments getter copies every value into a new Bundle under a fixed string key.
 * No state is kept between calls: each call returns a new immutable object, and a Bundle is built
 * only when arguments is read.
 */
package com.garmevex.dictate

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Task
import java.io.Serializable

/**
 * Each factory builds the directions for one navigation action id. The string keys in each
 * arguments Bundle are the contract with the destination, so a key must change on both sides together.
 */
class NavGraphDirections {

   /**
    * The companion is named factory, but its functions can still be called as
    * NavGraphDirections.taskDetail(...). Each returns the NavDirections interface, so callers see
    * only actionId and arguments, never the private fields.
    */
   companion object factory {
       fun deleteTaskDialog (title:String,description:String): NavDirections =
            ActionDeleteTaskDialog(title,description)
       fun addTaskNotes (fromRecorder:Boolean,oldNote:String): NavDirections = ActionGlobalAddTaskNotes(fromRecorder,oldNote)
       /**
        * All four values pass through unchanged. cx and cy go under "cx" and "cy", and both flags
        * become booleans in the Bundle.
        */
       fun globalAuth(
       cx: Int,
       cy: Int,
       shouldStartReveal: Boolean,
       invalidToken: Boolean
   ): NavDirections = ActionGlobalAuth(cx,cy,shouldStartReveal,invalidToken)
       fun globalCameraReader(
           fromSubjectList: Boolean
       ): NavDirections = ActionGlobalCameraReader(fromSubjectList)
       fun globalContactMail(
           fromSettings: Boolean,
           contactMailAddress: String?
       ): NavDirections = ActionGlobalContactMail(fromSettings,contactMailAddress)
       /**
        * These defaults match ActionGlobalRecorder's own. Calling globalRecorder() with no
        * arguments yields uuid set to the four-character text "null" (not a null reference), a
        * null task and all six flags false.
        */
       fun globalRecorder(
       uuid: String?="null",
       task: Task?=null,
       skipRevealEffect:Boolean = false,
       restoringFromStartup:Boolean = false,
       draftEnabled: Boolean = false,
       medicalMode: Boolean = false,
       qrCodeEnabled: Boolean = false,
       confirmUploadEnabled: Boolean = false
   ): NavDirections = ActionGlobalRecorder(uuid,task,skipRevealEffect,restoringFromStartup,draftEnabled,medicalMode,qrCodeEnabled,confirmUploadEnabled)
        fun globalSignature(fromSettings:Boolean): NavDirections =
            ActionGlobalSignature(fromSettings)
        fun taskAttachments(taskId: Int,forceAddAttachments:Boolean): NavDirections =
            ActionGlobalTaskAttachments(taskId,forceAddAttachments)
        fun taskDetail(openedFromApproval: Boolean,taskId: Int): NavDirections =
            ActionGlobalTaskDetail(openedFromApproval,taskId)
        /**
         * No data class is needed because this action carries no arguments:
         * ActionOnlyNavDirections supplies only the id and an empty Bundle.
         */
        fun taskHistory(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_task_history)
        fun taskNotes(fromRecorder: Boolean,taskId: Int,forceAddNote:Boolean): NavDirections =
            ActionGlobalTaskNotes(fromRecorder,taskId,forceAddNote)
       /**
        * task may be null; the check in ActionQueueTaskDialog looks at the Task class, not the
        * instance, so a null task is still written under "task" as a null value.
        */
       fun queueTaskDialog(cx: Int,cy: Int,task: Task?): NavDirections = ActionQueueTaskDialog(cx,cy,task)
       /**
        * priority is stored in the PRIORITYVALUE field and reaches the destination under the key
        * "PRIORITY_VALUE".
        */
       fun taskDraftDialog(cx: Int,cy: Int,priority:Int,canUpload:Boolean): NavDirections = ActionTaskDraftDialog(cx,cy,priority,canUpload)
        /**
         * The fourth argument is named taskUploaded here, while the draft dialog's fourth argument
         * is canUpload, so the two dialogs read different boolean keys.
         */
        fun taskEditorDialog(cx:Int,cy: Int,priority: Int,taskUploaded: Boolean): NavDirections = ActionTaskEditorDialog(cx,cy,priority,taskUploaded)
        fun warningDialog (title:String,description:String):NavDirections = ActionWarningDialog(title,description)
    }

   /**
    * Being data classes, two directions with equal arguments compare equal. arguments builds a
    * fresh Bundle on every read, so changing the returned bundle does not affect the object.
    */
   private data class ActionGlobalSignature (
        val fromSettings:Boolean = false,
    ):NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           result.putBoolean("fromSettings", fromSettings)
           return result
       }
       override val actionId: Int get() = R.id.action_global_signature
   }

   /**
    * Unlike ActionGlobalSignature, this class sends the flag together with an optional address.
    */
   private data class ActionGlobalContactMail (
        val fromSettings:Boolean = false,
        val contactMailAddress: String? = null
   ): NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           result.putBoolean("fromSettings", fromSettings)
           // A null contactMailAddress still creates the "contact_mail_address" entry with a null
           // value, so containsKey returns true while getString returns null.
           result.putString("contact_mail_address", contactMailAddress)
           return result
       }
       override val actionId: Int get() = R.id.action_global_contactMail
   }

   private data class ActionGlobalAuth (
        val cx: Int = -1,
        val cy: Int = -1,
        val shouldStartReveal: Boolean = false,
        val invalidToken: Boolean = false
    ): NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           result.putInt("cx", cx)
           result.putInt("cy", cy)
           // The property is camelCase, but the key is snake_case "should_start_reveal". The
           // destination must read that exact spelling, whereas "invalidToken" keeps the
           // property's own casing.
           result.putBoolean("should_start_reveal", shouldStartReveal)
           result.putBoolean("invalidToken", invalidToken)
           return result
       }
       override val actionId: Int get() = R.id.action_global_auth
   }

   private data class ActionGlobalTaskAttachments (
        val taskId:Int = -1,
        val forceAddAttachments:Boolean = false
    ):NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           // taskId is written unchecked; the field default of -1, or any negative id, reaches the
           // destination as is.
           result.putInt("taskId", taskId)
           result.putBoolean("forceAddAttachments", forceAddAttachments)
           return result
       }
       override val actionId: Int get() = R.id.action_global_task_attachments
   }

   private data class ActionGlobalTaskDetail (
        val openedFromApproval: Boolean,
        val taskId:Int
    ):NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           // The key order here is boolean first, then id, the reverse of the taskDetail parameter
           // names' use elsewhere. Bundle lookups are by key, so order does not affect the
           // destination.
           result.putBoolean("openedFromApproval", openedFromApproval)
           result.putInt("taskId", taskId)
           return result
       }
       override val actionId: Int get() = R.id.action_global_task_detail
   }

   private data class ActionGlobalTaskNotes (
        val fromRecorder:Boolean,
        val taskId: Int,
        val forceAddNote: Boolean
    ):NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           result.putBoolean("fromRecorder", fromRecorder)
           result.putInt("taskId", taskId)
           result.putBoolean("forceAddNote", forceAddNote)
           return result
       }
       override val actionId: Int get() = R.id.action_global_task_notes
   }
     private data class ActionGlobalAddTaskNotes (
           val fromRecorder:Boolean,
           val oldNote: String
       ):NavDirections {
          /**
           * oldNote is non-null, so "oldNote" always holds a String, possibly an empty one.
           */
          override val arguments: Bundle get() {
              val result = Bundle()
              result.putBoolean("fromRecorder", fromRecorder)
              result.putString("oldNote", oldNote)
              return result
          }
          override val actionId: Int get() = R.id.action_global_add_task_notes
      }

    private data class ActionQueueTaskDialog (
        val cx: Int,
        val cy: Int,
        val task: Task?
    ):NavDirections {
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putInt("cx", cx)
            result.putInt("cy", cy)
            // Task is stored as Parcelable or Serializable, whichever it implements
            if (Parcelable::class.java.isAssignableFrom(Task::class.java)) {
                // The Parcelable branch is tested first, so a Task implementing both interfaces is
                // stored as Parcelable.
                result.putParcelable("task", task)
            } else if (Serializable::class.java.isAssignableFrom(Task::class.java)) {
                result.putSerializable("task", task as Serializable?)
            }
            // If Task implements neither interface, neither branch runs and the Bundle has no
            // "task" entry at all. The destination then sees a missing key rather than a null
            // value.
            return result
        }
        override val actionId: Int get() = R.id.action_queue_task_dialog
    }

    private data class ActionTaskDraftDialog (
        val cx: Int,
        val cy: Int,
        val PRIORITYVALUE:Int,
        val canUpload:Boolean
    ):NavDirections {
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putInt("cx", cx)
            result.putInt("cy", cy)
            // This key is shared with ActionTaskEditorDialog, so a destination reached from either
            // action reads priority from "PRIORITY_VALUE".
            result.putInt("PRIORITY_VALUE", PRIORITYVALUE)
            result.putBoolean("canUpload", canUpload)
            return result
        }
        override val actionId: Int get() = R.id.action_task_draft_dialog
    }

   private data class ActionTaskEditorDialog (
        val cx: Int,
        val cy: Int,
        val PRIORITYVALUE:Int,
        val taskUploaded: Boolean
   ):NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           result.putInt("cx", cx)
           result.putInt("cy", cy)
           // For example, taskEditorDialog(10, 20, 3, true) yields cx=10, cy=20, PRIORITY_VALUE=3
           // and taskUploaded=true.
           result.putInt("PRIORITY_VALUE", PRIORITYVALUE)
           result.putBoolean("taskUploaded", taskUploaded)
           return result
       }
       override val actionId: Int get() = R.id.action_task_editor_dialog
   }

   private data class ActionDeleteTaskDialog (
        val title:String,
        val description:String
   ):NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           // Both strings are non-null, so "title" and "description" always hold text.
           result.putString("title", title)
           result.putString("description", description)
           return result
       }
       override val actionId: Int get() = R.id.action_delete_task_dialog
   }

   /**
    * The arguments match ActionDeleteTaskDialog key for key. Data-class equality also compares the
    * class, though, so a warning and a delete direction with the same strings are never equal, and
    * their actionIds differ.
    */
   private data class ActionWarningDialog (
        val title:String,
        val description:String
   ): NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           result.putString("title", title)
           result.putString("description", description)
           return result
       }
       override val actionId: Int get() = R.id.action_warning_dialog
   }

   private data class ActionGlobalCameraReader (
       val fromSubjectList:Boolean
   ): NavDirections {
       /**
        * This direction carries a single flag under "fromSubjectList"; nothing else about the
        * camera is passed.
        */
       override val arguments: Bundle get() {
           val result = Bundle()
           result.putBoolean("fromSubjectList", fromSubjectList)
           return result
       }
       override val actionId: Int get() = R.id.action_global_camera_reader
   }

   private data class ActionGlobalRecorder (
       val uuid: String?="null",
       val task: Task?=null,
       val skipRevealEffect:Boolean = false,
       val restoringFromStartup:Boolean = false,
       val draftEnabled: Boolean = false,
       val medicalMode: Boolean = false,
       val qrCodeEnabled: Boolean = false,
       val confirmUploadEnabled: Boolean = false
   ): NavDirections {
       override val arguments: Bundle get() {
           val result = Bundle()
           // With the default uuid, the destination receives the text "null" here, which getString
           // returns as a non-null String.
           result.putString("uuid", uuid)
           // Task is stored as Parcelable or Serializable, whichever it implements
           if (Parcelable::class.java.isAssignableFrom(Task::class.java)) {
               result.putParcelable("task", task)
           } else if (Serializable::class.java.isAssignableFrom(Task::class.java)) {
               result.putSerializable("task", task as Serializable?)
           }
           // For example, globalRecorder(task = t, draftEnabled = true) produces uuid="null",
           // task=t, draftEnabled=true and the other five flags false.
           result.putBoolean("skipRevealEffect", skipRevealEffect)
           result.putBoolean("restoringFromStartup", restoringFromStartup)
           result.putBoolean("draftEnabled", draftEnabled)
           result.putBoolean("medicalMode", medicalMode)
           result.putBoolean("qrCodeEnabled", qrCodeEnabled)
           result.putBoolean("confirmUploadEnabled", confirmUploadEnabled)
           return result
       }
       /**
        * The action id is read from generated resources on each access; it never depends on the
        * field values.
        */
       override val actionId: Int get() = R.id.action_global_recorder
   }
}
