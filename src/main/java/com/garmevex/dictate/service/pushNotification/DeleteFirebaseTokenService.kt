package com.garmevex.dictate.service.pushNotification

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.repository.PushTokenRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager

/**
 * Ends the previous session's pushes: deletes this device's push token and tells the server to
 * send no more to it. A failure is only logged.
 */
class DeleteFirebaseTokenService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        try {
            val messaging = FirebaseMessaging.getInstance()
            val token = Tasks.await(messaging.getToken())
            Tasks.await(messaging.deleteToken())
            PushTokenRepository(OkHttpClientManager()).deletePushToken(token)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    companion object {
        private const val JOB_ID = 2405

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, DeleteFirebaseTokenService::class.java, JOB_ID, intent)
        }
    }
}
