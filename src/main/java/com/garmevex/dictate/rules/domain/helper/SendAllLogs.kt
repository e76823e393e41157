package com.garmevex.dictate.rules.domain.helper

import com.garmevex.dictate.rules.domain.model.WhisperLog
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Sends the diagnostic lines kept on the device (WhisperLog) to the server with the logged-in
 * user's token, and drops those the server took. Runs on the caller's thread; a failed send keeps
 * the lines for the next time and is told to LoggerDelegate.
 */
fun OkHttpClient.sendAllLogs() {
    val realm = Realm.getDefaultInstance()
    try {
        val token = realm.loadValidUser()?.token ?: return
        val logs = realm.where(WhisperLog::class.java).findAll().toList()
        if (logs.isEmpty()) return
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val entries = JSONArray()
        logs.forEach {
            entries.put(JSONObject()
                .put("userId", it.userId)
                .put("taskId", it.taskId)
                .put("uuid", it.uuid)
                .put("date", format.format(it.date))
                .put("message", it.message))
        }
        val request = buildRequest(URL.value(URL.LOGS), mapOf("Authorization" to bearer(token)))
            .post(JSONObject().put("logs", entries).toRequestBody())
            .build()
        send(request)
        realm.executeTransaction { logs.forEach { it.deleteFromRealm() } }
    } catch (e: Exception) {
        LoggerDelegate.emitter?.invoke(e)
    } finally {
        realm.close()
    }
}
