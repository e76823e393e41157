/*
 * Saves the contact e-mail in two steps: it first sends it to the server with the logged-in user's
 * bearer token, then copies it into the stored user's settings in Realm.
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

class ContactMailRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** Saves the logged-in user's contact e-mail on the server, then in the stored user's settings. */
    fun updateContactMail(mail: String) {
        val request = buildRequest(URL.value(URL.CONTACT_MAIL), mapOf("Authorization" to bearer(loadToken())))
            .put(JSONObject().put("contactEmailAddress", mail).toRequestBody())
            .build()
        // The Realm copy below is changed only after this send has returned.
        okHttpClientManager.instance.send(request)

        Realm.getDefaultInstance().apply {
            // When there is no logged-in user, or that user has no settings, the ?. chain writes
            // nothing.
            executeTransaction { realm -> realm.loadValidUser()?.userSettings?.contactEmailAddress = mail }
            close()
        }
    }
}
