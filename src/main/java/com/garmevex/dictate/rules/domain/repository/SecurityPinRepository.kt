/*
 * Sets or clears the logged-in user's security PIN on the server, mirrors each change on the
 * stored user, and checks a typed PIN against that stored copy. In both update paths the server
 * call comes first and the local write follows, so the device copy changes only after send
 * returns.
 */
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

/** The logged-in user's security PIN, kept on the server and with the stored user. */
class SecurityPinRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    fun updateSecurityPin(pin: String) {
        val request = buildRequest(URL.value(URL.SECURITY_PIN), mapOf("Authorization" to bearer(loadToken())))
            .put(JSONObject().put("securityPin", pin).toRequestBody())
            .build()
        okHttpClientManager.instance.send(request)
        // This runs only after send returns, so the stored PIN follows what the server accepted.
        storeSecurityPin(pin)
    }

    fun deleteSecurityPin() {
        val request = buildRequest(URL.value(URL.SECURITY_PIN), mapOf("Authorization" to bearer(loadToken())))
            .delete()
            .build()
        okHttpClientManager.instance.send(request)
        // Storing null clears the device copy, so matchSecurityPin answers false from then on.
        storeSecurityPin(null)
    }

    private fun storeSecurityPin(pin: String?) {
        Realm.getDefaultInstance().apply {
            // When there is no valid stored user, the transaction changes nothing.
            executeTransaction { realm -> realm.loadValidUser()?.securityPin = pin }
            close()
        }
    }
}

/** Whether pin is the logged-in user's security PIN; false when the user has none. */
fun matchSecurityPin(pin: String): Boolean {
    val realm = Realm.getDefaultInstance()
    // The PINs are compared with a plain ==, and a missing user or missing PIN gives false.
    val matches = realm.loadValidUser()?.securityPin?.let { it == pin } ?: false
    realm.close()
    return matches
}
