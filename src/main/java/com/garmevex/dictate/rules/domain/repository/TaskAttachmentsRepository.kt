/*
 * Lists, uploads, includes or excludes, deletes and downloads a task's attachments through
 * authorized HTTP calls. Each address comes from a URL template that String.format fills with the
 * task id, and with the attachment id where one is needed. Every request carries an Authorization
 * header built from the stored token. mapTaskAttachment turns the server's JSON into
 * TaskAttachment objects marked as uploaded. download drives the call itself instead of going
 * through send, so it can hand out the Call for cancelling and report progress while it writes the
 * file.
 */
package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.mappable.mapErrorMessage
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskAttachmentUploadStatus
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.RequestException
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import java.io.File
import javax.inject.Inject

class TaskAttachmentsRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /**
     * The answer is a JSON array, mapped in the server's order; an empty array gives an empty
     * list.
     */
    fun fetchAttachments(taskId: Int): List<TaskAttachment> {
        val request = buildRequest(String.format(URL.value(URL.TASK_ATTACHMENTS), taskId), authorization()).build()
        val array = JSONArray(okHttpClientManager.instance.send(request))
        return (0 until array.length()).map { mapTaskAttachment(array.getJSONObject(it)) }
    }

    /** Uploads the file as the task's attachment named fileName; the server's attachment comes back. */
    fun upload(taskId: Int, file: File, fileName: String, include: Boolean): TaskAttachment {
        // fileName and include travel as query parameters because the body holds only the raw
        // bytes. toHttpUrl throws if the filled template is not a valid HTTP address.
        val url = String.format(URL.value(URL.TASK_ATTACHMENTS), taskId).toHttpUrl().newBuilder()
            .addQueryParameter("fileName", fileName)
            .addQueryParameter("include", include.toString())
            .build()
        val request = buildRequest(url.toString(), authorization())
            .post(file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        return mapTaskAttachment(JSONObject(okHttpClientManager.instance.send(request)))
    }

    /**
     * Sends {"include": include} in a PUT and returns the attachment as the server now holds it.
     */
    fun include(taskId: Int, attachmentId: Int, include: Boolean): TaskAttachment {
        val request = buildRequest(attachmentUrl(URL.TASK_ATTACHMENT, taskId, attachmentId), authorization())
            .put(JSONObject().put("include", include).toRequestBody())
            .build()
        return mapTaskAttachment(JSONObject(okHttpClientManager.instance.send(request)))
    }

    fun delete(taskId: Int, attachmentId: Int) {
        val request = buildRequest(attachmentUrl(URL.TASK_ATTACHMENT, taskId, attachmentId), authorization())
            .delete()
            .build()
        okHttpClientManager.instance.send(request)
    }

    /**
     * Writes the attachment's file to target, telling the percentage done as it goes. The call is
     * handed out first so it can be cancelled.
     */
    fun download(taskId: Int, attachmentId: Int, target: File, onCall: (Call) -> Unit, onProgress: (Int) -> Unit) {
        val request = buildRequest(attachmentUrl(URL.TASK_ATTACHMENT_FILE, taskId, attachmentId), authorization()).build()
        // The call is created here, not inside send, so that onCall receives it before execute
        // blocks. Cancelling it from elsewhere makes execute or the read loop throw an
        // IOException.
        val call = okHttpClientManager.instance.newCall(request)
        onCall(call)
        call.execute().use { response ->
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                // If mapErrorMessage finds nothing, the HTTP status fills both codes and the body
                // text becomes the message. A mapped message whose code is 0 takes the status: for
                // example, a 403 mapped with code 0 is thrown with code 403.
                val message = mapErrorMessage(response.code, text) ?: ErrorMessage(response.code, response.code, text)
                if (message.code == 0) message.code = response.code
                throw RequestException(message)
            }
            val body = response.body!!
            val length = body.contentLength()
            // Missing parent folders are created. If that fails, the failure shows only when
            // outputStream cannot open the file.
            target.parentFile?.mkdirs()
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Progress is reported only when the server states a length; an unknown
                        // length (-1) reports nothing. Example: 4096 of 16384 bytes gives
                        // 4096*100/16384 = 25. The product is computed in Long, so large files do
                        // not overflow Int.
                        if (length > 0) onProgress((done * 100 / length).toInt())
                    }
                }
            }
        }
    }

    private fun authorization() = mapOf("Authorization" to bearer(loadToken()))

    /**
     * The template takes the task id first and the attachment id second.
     */
    private fun attachmentUrl(url: URL, taskId: Int, attachmentId: Int) = String.format(URL.value(url), taskId, attachmentId)

    /**
     * An empty createdAt becomes null; any other value must be an ISO-8601 instant, or
     * Instant.parse throws. isNull is checked first because optString would turn a JSON null owner
     * into the text "null".
     */
    private fun mapTaskAttachment(json: JSONObject) = TaskAttachment(
        id = json.getInt("id"),
        format = json.optString("format"),
        originalFileName = json.optString("originalFileName"),
        createdAt = json.optString("createdAt").takeIf { it.isNotEmpty() }?.let { DateTimeUtils.toDate(Instant.parse(it)) },
        ownerName = if (json.isNull("ownerName")) null else json.optString("ownerName"),
        include = json.optBoolean("include"),
        uploadStatus = TaskAttachmentUploadStatus.UPLOADED.value
    )
}
