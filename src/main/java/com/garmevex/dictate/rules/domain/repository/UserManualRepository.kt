/*
 * Lists the user manuals on the server and saves one of them as a file. The list maps each JSON
 * entry's name, file name and update time into a UserManual. download then uses that file name
 * both in the request address and as the name of the saved file.
 */
package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.mappable.mapErrorMessage
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.UserManual
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.RequestException
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import org.json.JSONArray
import java.io.File
import java.util.Date
import javax.inject.Inject

class UserManualRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** The user manuals the server offers. */
    fun loadUserManuals(): List<UserManual> {
        val request = buildRequest(URL.value(URL.USER_MANUALS), mapOf("Authorization" to bearer(loadToken()))).build()
        val answer = JSONArray(okHttpClientManager.instance.send(request))
        return (0 until answer.length()).map { index ->
            val json = answer.getJSONObject(index)
            // updatedAt is read as milliseconds since the epoch. A missing name, filename or
            // updatedAt makes the getter throw.
            UserManual(json.getString("name"), json.getString("filename"), Date(json.getLong("updatedAt")))
        }
    }

    /** Downloads the manual's PDF file to dir, under the manual's file name. */
    fun download(userManual: UserManual, dir: File): File {
        val request = buildRequest(String.format(URL.value(URL.USER_MANUAL_FILE), userManual.filename),
            mapOf("Authorization" to bearer(loadToken()))).build()
        okHttpClientManager.instance.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val code = response.code
                // If mapErrorMessage finds nothing, the HTTP status fills both codes and the
                // response's reason phrase becomes the text.
                throw RequestException(mapErrorMessage(code, response.body?.string().orEmpty()) ?: ErrorMessage(code, code, response.message))
            }
            val file = File(dir, userManual.filename)
            // An existing file of the same name is overwritten. dir must already exist, since
            // nothing here creates it.
            file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            return file
        }
    }
}
