/*
 * Uploads the logged-in user's signature image to the server in one authorized PUT, with the
 * file's bytes as the body.
 */
package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import javax.inject.Inject

class SignatureRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** Sends the logged-in user's signature, a PNG file, to the server. */
    fun updateSignature(file: File) {
        // The token is loaded anew on each call. The file's bytes are sent as they are and
        // labelled PNG, whatever they hold.
        val request = buildRequest(URL.value(URL.SIGNATURE), mapOf("Authorization" to bearer(loadToken())))
            .put(file.asRequestBody("image/png".toMediaType()))
            .build()
        // The answer's text is not used.
        okHttpClientManager.instance.send(request)
    }
}
