/*
 * Asks the server to send a password-recovery e-mail, with no Authorization header because no user
 * token is needed, and returns the text of the server's answer.
 */
package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import org.json.JSONObject
import javax.inject.Inject

class RecoveryPasswordRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** Asks the server to send a password-recovery e-mail to email; gives the server's message. */
    fun recoveryUser(email: String): String {
        val request = buildRequest(URL.value(URL.RECOVERY_PASSWORD), emptyMap())
            .post(JSONObject().put("email", email).toRequestBody())
            .build()
        // optString gives an empty string when the answer has no message, but a body that is not a
        // JSON object throws.
        return JSONObject(okHttpClientManager.instance.send(request)).optString("message")
    }
}
