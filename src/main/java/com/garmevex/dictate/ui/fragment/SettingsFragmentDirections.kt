/*
 * Builds the navigation requests for leaving the settings screen: each companion factory returns a
 * NavDirections that holds a destination action id and, for three of the actions, a Bundle of
 * typed arguments. The private data classes store the argument values and turn them into a Bundle
 * only when arguments is read. The navigation component then gets the action id and its arguments
 * together. The three actions without arguments use ActionOnlyNavDirections.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R

/**
 * The private constructor below leaves the companion factories as the only way to get these
 * directions.
 */
@Suppress("ClassName", "unused")
class SettingsFragmentDirections private constructor() {
  private data class ActionSettingsToDocumentType(
    val cx: Int,
    val cy: Int,
    val GroupId: Int,
    val SelectedDocumentTypeId: Int,
    val DocumentTypeDialogPassiveMode: Boolean
  ) : NavDirections {
    override val actionId: Int
      get() = R.id.action_settings_to_document_type

    /**
     * Builds a new Bundle on every read, and the string keys must match the argument names the
     * destination reads; for example, actionToDocumentType(5, 8, 2, 7, false) yields cx=5, cy=8,
     * GroupId=2, SelectedDocumentTypeId=7 and DocumentTypeDialogPassiveMode=false.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("cx", this.cx)
        result.putInt("cy", this.cy)
        result.putInt("GroupId", this.GroupId)
        result.putInt("SelectedDocumentTypeId", this.SelectedDocumentTypeId)
        result.putBoolean("DocumentTypeDialogPassiveMode",
            this.DocumentTypeDialogPassiveMode)
        return result
      }
  }

  private data class ActionSettingsToGroup(
    val cx: Int,
    val cy: Int,
    val GroupDialogPassiveMode: Boolean
  ) : NavDirections {
    override val actionId: Int
      get() = R.id.action_settings_to_group

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("cx", this.cx)
        result.putInt("cy", this.cy)
        // For example, actionToGroup(10, 20, true) yields a Bundle with cx=10, cy=20 and
        // GroupDialogPassiveMode=true.
        result.putBoolean("GroupDialogPassiveMode", this.GroupDialogPassiveMode)
        return result
      }
  }

  private data class ActionSettingsToPriority(
    val cx: Int,
    val cy: Int,
    val PRIORITYVALUE: Int
  ) : NavDirections {
    override val actionId: Int
      get() = R.id.action_settings_to_priority

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("cx", this.cx)
        result.putInt("cy", this.cy)
        // The key is PRIORITY_VALUE, with an underscore, unlike the field name, so the receiving
        // side must read that exact key.
        result.putInt("PRIORITY_VALUE", this.PRIORITYVALUE)
        return result
      }
  }

  companion object {
    fun actionToDocumentType(
      cx: Int,
      cy: Int,
      groupId: Int,
      selectedDocumentTypeId: Int,
      documentTypeDialogPassiveMode: Boolean
    ): NavDirections = ActionSettingsToDocumentType(cx, cy, groupId, selectedDocumentTypeId,
        documentTypeDialogPassiveMode)

    fun actionToGroup(
      cx: Int,
      cy: Int,
      groupDialogPassiveMode: Boolean
    ): NavDirections = ActionSettingsToGroup(cx, cy, groupDialogPassiveMode)

    fun actionToPriority(
      cx: Int,
      cy: Int,
      priorityValue: Int
    ): NavDirections = ActionSettingsToPriority(cx, cy, priorityValue)

    /**
     * These destinations take no arguments, so only the action id is passed and the Bundle stays
     * empty.
     */
    fun actionToAbout(): NavDirections = ActionOnlyNavDirections(R.id.action_settings_to_about)

    fun actionToUserManualList(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_user_manual_list)

    fun actionToRegisterSecurityPin(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_register_security_pin)
  }
}
