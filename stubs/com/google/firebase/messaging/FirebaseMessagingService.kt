/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging,
 * see FirebaseMessaging.kt): the service the system hands a push message or a new push token to.
 * Only the members the project calls.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    /** A push message has arrived. */
    open fun onMessageReceived(message: RemoteMessage) {
    }

    /** This device has a new push token. */
    open fun onNewToken(token: String) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
