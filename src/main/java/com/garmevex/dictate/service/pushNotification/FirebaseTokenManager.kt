package com.garmevex.dictate.service.pushNotification

import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject

/**
 * Keeps this device's current push token: refreshToken asks Firebase Messaging for it, getToken
 * gives the last one it answered (empty before the first answer), and onRefreshed is handed it.
 */
class FirebaseTokenManager @Inject constructor() {
    @Volatile
    private var token: String = ""

    fun getToken(): String = token

    fun refreshToken(onRefreshed: (String) -> Unit = {}) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener {
            token = it
            onRefreshed(it)
        }
    }
}
