package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.DocumentType
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.UserSettings
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import org.json.JSONObject
import javax.inject.Inject

/** The server's answer to a login: the user (stored with its token) and what login still asks. */
class Login(
    val user: User,
    val intercomHMAC: String,
    val isMultiline: Boolean,
    val hasProductsReferral: Boolean,
    val productsReferralCodeLength: Int,
    val hasNoEdition: Boolean,
    val isMultiSites: Boolean,
    val eulaAccepted: Boolean,
    val contactEmailRequired: Boolean,
    val signatureRequired: Boolean
)

class AuthRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /**
     * Sends the credentials. The user of a successful login is stored with its token and becomes
     * the logged-in user; null when the answer holds no user.
     */
    fun login(email: String, password: String, client: String, appId: String, biometric: Boolean): Login? {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("client", client)
            .put("appId", appId)
            .put("biometric", biometric)
        val request = buildRequest(URL.value(URL.AUTH), emptyMap()).post(body.toRequestBody()).build()
        val answer = JSONObject(okHttpClientManager.instance.send(request))
        val userJson = answer.optJSONObject("user") ?: return null
        val user = mapUser(userJson, answer.getString("token"))

        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                // Only one user holds a token: the one who logged in last.
                realm.where(User::class.java).notEqualTo("token", "").findAll().forEach { it.token = "" }
                realm.copyToRealmOrUpdate(user)
            }
            close()
        }

        return Login(
            user,
            answer.optString("intercomHMAC"),
            answer.optBoolean("isMultiline"),
            answer.optBoolean("hasProductsReferral"),
            answer.optInt("productsReferralCodeLength"),
            answer.optBoolean("hasNoEdition"),
            answer.optBoolean("isMultiSites"),
            answer.optBoolean("eulaAccepted", true),
            answer.optBoolean("contactEmailRequired"),
            answer.optBoolean("signatureRequired")
        )
    }

    /** Tells the server the logged-in user accepted the EULA. */
    fun acceptEula() {
        val request = buildRequest(URL.value(URL.EULA), mapOf("Authorization" to bearer(loadToken())))
            .put(JSONObject().put("accepted", true).toRequestBody())
            .build()
        okHttpClientManager.instance.send(request)
    }

    /** Ends the login on this device: the stored user keeps no token. */
    fun logOut() {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm -> realm.loadValidUser()?.token = "" }
            close()
        }
    }

    /**
     * Sends one of the logged-in user's choices (its [key] and [id]) to [url] with the app and device
     * that asks; the user the server answers with is stored and returned.
     */
    internal fun updateUserChoice(url: URL, key: String, id: Int, appVersion: String, packageName: String, deviceName: String, pushToken: String, osVersion: String): User {
        val token = loadToken()
        val body = JSONObject()
            .put(key, id)
            .put("appVersion", appVersion)
            .put("packageName", packageName)
            .put("deviceName", deviceName)
            .put("pushToken", pushToken)
            .put("osVersion", osVersion)
        val request = buildRequest(URL.value(url), mapOf("Authorization" to bearer(token))).put(body.toRequestBody()).build()
        val user = mapUser(JSONObject(okHttpClientManager.instance.send(request)), token)
        Realm.getDefaultInstance().apply {
            executeTransaction { realm -> realm.copyToRealmOrUpdate(user) }
            close()
        }
        return user
    }

    internal fun mapUser(json: JSONObject, token: String): User {
        val settings = json.optJSONObject("settings")
        val group = json.optJSONObject("group")
        val documentType = json.optJSONObject("documentType")
        return User(
            id = json.getInt("id"),
            email = json.getString("email"),
            name = json.optString("name"),
            token = token,
            securityPin = if (json.isNull("securityPin")) null else json.getString("securityPin"),
            priority = json.optInt("priority", 1),
            group = group?.let { Group(it.getInt("id"), it.getString("name")) },
            documentType = documentType?.let { DocumentType(it.getInt("id"), it.getString("title")) },
            confirmUploadEnabled = json.optBoolean("confirmUploadEnabled"),
            userSettings = settings?.let {
                UserSettings(
                    draftEnabled = it.optBoolean("draftEnabled"),
                    isMedicalMode = it.optBoolean("isMedicalMode", true),
                    qrCodeEnabled = it.optBoolean("qrCodeEnabled"),
                    approvalEnabled = it.optBoolean("approvalEnabled"),
                    notifyPendingApproval = it.optBoolean("notifyPendingApproval"),
                    contactEmailAddress = if (it.isNull("contactEmailAddress")) null else it.getString("contactEmailAddress"),
                    allowSecurityPin = it.optBoolean("allowSecurityPin"),
                    intercomEnabled = it.optBoolean("intercomEnabled"),
                    playbackEnabled = it.optBoolean("playbackEnabled", true)
                )
            }
        )
    }
}

/** The logged-in user's token, or "" when nobody is logged in (the server then answers 401). */
internal fun loadToken(): String {
    val realm = Realm.getDefaultInstance()
    val token = realm.loadValidUser()?.token ?: ""
    realm.close()
    return token
}
