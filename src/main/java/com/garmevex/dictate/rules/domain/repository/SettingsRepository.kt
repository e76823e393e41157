package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.request.DeviceStatusSingleton
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import okhttp3.Request
import org.json.JSONObject
import javax.inject.Inject

class SettingsRepository @Inject constructor(
    private val okHttpClientManager: OkHttpClientManager,
    private val authRepository: AuthRepository
) {

    /** The logged-in user as stored on this device, or null when nobody is logged in. */
    fun loadLocalUser(): User? {
        val realm = Realm.getDefaultInstance()
        val user = realm.loadValidUser()
        realm.close()
        return user
    }

    /** Fetches the logged-in user and its settings from the server and stores them. */
    fun fetchUser(): User {
        val token = loadToken()
        return store(send(buildRequest(URL.value(URL.USER), authorization(token)).build()), token)
    }

    /**
     * Tells the server which device, app and push token the logged-in user has, what the device
     * validation found, and (when the caller knows it) whether the device is rooted.
     */
    fun syncDevice(pushToken: String, systemVersion: String, appFileSize: Long, appInfo: Pair<String, String>, rooted: Boolean? = null) {
        val body = JSONObject()
            .put("pushToken", pushToken)
            .put("systemVersion", systemVersion)
            .put("appFileSize", appFileSize)
            .put("appVersion", appInfo.first)
            .put("appId", appInfo.second)
            .put("deviceStatus", DeviceStatusSingleton.status.name)
        rooted?.let { body.put("rooted", it) }
        send(buildRequest(URL.value(URL.DEVICES), authorization(loadToken())).post(body.toRequestBody()).build())
    }

    fun updateReceiveNotifications(enabled: Boolean): User {
        val token = loadToken()
        val body = JSONObject().put("notifyPendingApproval", enabled)
        return store(send(buildRequest(URL.value(URL.USER_SETTINGS), authorization(token)).put(body.toRequestBody()).build()), token)
    }

    fun updateConfirmUpload(enabled: Boolean): User {
        val token = loadToken()
        val body = JSONObject().put("confirmUploadEnabled", enabled)
        return store(send(buildRequest(URL.value(URL.USER), authorization(token)).put(body.toRequestBody()).build()), token)
    }

    /** Changes the logged-in user's default priority (1-based) on the server, with the app and device that asks. */
    fun updatePriority(priority: Int, appVersion: String, packageName: String, deviceName: String, pushToken: String, osVersion: String): User =
        authRepository.updateUserChoice(URL.USER_PRIORITY, "priority", priority, appVersion, packageName, deviceName, pushToken, osVersion)

    /** Ends the login on the server, then on this device: the stored user keeps no token. */
    fun logOut(pushToken: String) {
        val body = JSONObject().put("pushToken", pushToken)
        send(buildRequest(URL.value(URL.LOGOUT), authorization(loadToken())).post(body.toRequestBody()).build())
        authRepository.logOut()
    }

    private fun authorization(token: String) = mapOf("Authorization" to bearer(token))

    private fun send(request: Request): String = okHttpClientManager.instance.send(request)

    /** Stores the user the server answered with in place of the stored one, keeping its token. */
    private fun store(answer: String, token: String): User {
        val user = authRepository.mapUser(JSONObject(answer), token)
        Realm.getDefaultInstance().apply {
            executeTransaction { realm -> realm.copyToRealmOrUpdate(user) }
            close()
        }
        return user
    }
}
