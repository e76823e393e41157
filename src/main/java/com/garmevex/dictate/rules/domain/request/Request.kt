package com.garmevex.dictate.rules.domain.request

import com.garmevex.dictate.rules.domain.mappable.mapErrorMessage
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun bearer(token: String): String = "Bearer $token"

/** A request to url with the given headers; a GET unless the caller sets another method. */
fun buildRequest(url: String, headers: Map<String, String>): Request.Builder {
    val builder = Request.Builder().url(url)
    headers.forEach { (name, value) -> builder.header(name, value) }
    return builder
}

fun JSONObject.toRequestBody(): RequestBody = toString().toRequestBody("application/json; charset=utf-8".toMediaType())

/** A request that did not succeed; errorMessage tells why. */
class RequestException(val errorMessage: ErrorMessage) : Exception(errorMessage.message)

/**
 * The client-side codes: a timeout is 602, an unresolved host or a refused connection (no
 * internet) 601, any other failure 600. A failure the server answered keeps the server's code and message.
 */
fun errorMessageOf(e: Exception): ErrorMessage {
    if (e is RequestException) {
        return e.errorMessage
    }
    val code = when (e) {
        is SocketTimeoutException, is InterruptedIOException -> 602
        is UnknownHostException, is ConnectException -> 601
        else -> 600
    }
    return ErrorMessage(code, code, e.message ?: "")
}

/**
 * Runs the request and gives the body of a successful answer. Any other answer throws a
 * RequestException with the server's code and message (its HTTP status when the body has no
 * code); a failed connection throws the IOException.
 */
@Throws(IOException::class, RequestException::class)
fun OkHttpClient.send(request: Request): String =
    newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (response.isSuccessful) {
            return text
        }
        val code = response.code
        val message = mapErrorMessage(code, text) ?: ErrorMessage(code, code, text)
        if (message.code == 0) {
            message.code = code
        }
        throw RequestException(message)
    }
