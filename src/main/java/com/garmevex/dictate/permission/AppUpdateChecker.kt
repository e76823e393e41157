/*
 * checkForUpdate reads the update info on the given executor and filters it by availability and by
 * whether IMMEDIATE is allowed. It then starts the flow on the activity's UI thread, and the
 * activity gets the outcome under UPDATE_REQUEST_CODE.
 */
package com.garmevex.dictate.permission

import android.app.Activity
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.Executor

/**
 * The in-app update check: when the store has a newer version, or an update was begun and not
 * finished, the store's update screen is started over the activity.
 */
class AppUpdateChecker(private val appUpdateManager: AppUpdateManager, private val executor: Executor) {

    fun checkForUpdate(activity: Activity) {
        appUpdateManager.appUpdateInfo.addOnSuccessListener(executor) { info ->
            val availability = info.updateAvailability()
            // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS covers an immediate update that was begun and
            // left unfinished, so the flow resumes it. Any other availability ends the check here.
            if (availability != UpdateAvailability.UPDATE_AVAILABLE &&
                availability != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) return@addOnSuccessListener
            if (!info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return@addOnSuccessListener
            // The success listener runs on executor, so the flow is started back on the activity's
            // UI thread.
            activity.runOnUiThread {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        info,
                        activity,
                        AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
                        UPDATE_REQUEST_CODE
                    )
                } catch (e: Exception) {
                    // Nothing is logged when no emitter is set.
                    LoggerDelegate.emitter?.invoke(e)
                }
            }
        }
    }

    private companion object {
        const val UPDATE_REQUEST_CODE = 2405
    }
}
