package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import org.json.JSONObject
import javax.inject.Inject

class PushTokenRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** The logged-in user's token, or null when nobody is logged in. */
    fun loadUserToken(): String? {
        val realm = Realm.getDefaultInstance()
        val token = realm.loadValidUser()?.token
        realm.close()
        return token
    }

    /** Registers this device's push token on the server for the user the token names. */
    fun registerPushToken(userToken: String, appId: String, pushToken: String, deviceId: String, systemVersion: String) {
        val body = JSONObject()
            .put("appId", appId)
            .put("pushToken", pushToken)
            .put("systemVersion", systemVersion)
        val request = buildRequest(String.format(URL.value(URL.DEVICE_PUSH_TOKEN), deviceId), mapOf("Authorization" to bearer(userToken)))
            .put(body.toRequestBody()).build()
        okHttpClientManager.instance.send(request)
    }

    /** Tells the server to send no more pushes to this device's push token. */
    fun deletePushToken(pushToken: String) {
        val request = buildRequest(URL.value(URL.DEVICES) + "/" + pushToken, emptyMap()).delete().build()
        okHttpClientManager.instance.send(request)
    }
}
