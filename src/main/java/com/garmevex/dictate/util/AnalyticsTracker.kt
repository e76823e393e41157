/*
 * Sends a Firebase screen view event with the screen name and the activity's simple class name. A
 * null activity sends nothing.
 */
package com.garmevex.dictate.util

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsTracker {
    /** Reports that the activity shows the named screen. */
    fun trackScreen(activity: Activity?, screenName: String) {
        activity ?: return
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }
}
