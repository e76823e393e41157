/*
 * Fetches and posts a task's notes over authorized HTTP and reads the logged-in user from Realm.
 * Both server calls use the same notes address for the task: a GET to list the notes and a POST
 * with the content to add one. mapTaskNote turns each JSON note into a TaskNote.
 */
package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.TaskNote
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import javax.inject.Inject

class TaskNotesRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** The task's notes on the server, oldest first. */
    fun fetchNotes(taskId: Int): List<TaskNote> {
        val request = buildRequest(url(taskId), mapOf("Authorization" to bearer(loadToken()))).build()
        val array = JSONArray(okHttpClientManager.instance.send(request))
        return (0 until array.length()).map { mapTaskNote(array.getJSONObject(it)) }
    }

    /** Adds a note to the task; the server's copy of it comes back. */
    fun sendNote(taskId: Int, content: String): TaskNote {
        val request = buildRequest(url(taskId), mapOf("Authorization" to bearer(loadToken())))
            .post(JSONObject().put("content", content).toRequestBody())
            .build()
        return mapTaskNote(JSONObject(okHttpClientManager.instance.send(request)))
    }

    /** The logged-in user, who writes the notes not yet sent. */
    fun loadUser(): User? {
        val realm = Realm.getDefaultInstance()
        // loadValidUser returns the first stored user whose token is not empty, or null.
        val user = realm.loadValidUser()
        realm.close()
        return user
    }

    /**
     * The notes template takes the task id as its only argument.
     */
    private fun url(taskId: Int) = String.format(URL.value(URL.TASK_NOTES), taskId)

    private fun mapTaskNote(json: JSONObject): TaskNote {
        // A note without a user object gets a null user. A note with one must carry an id, or
        // getInt throws. An empty or missing createdAt becomes null.
        val user = json.optJSONObject("user")
        return TaskNote(
            content = json.optString("content"),
            createdAt = json.optString("createdAt").takeIf { it.isNotEmpty() }?.let { DateTimeUtils.toDate(Instant.parse(it)) },
            user = user?.let { User(id = it.getInt("id"), name = it.optString("name")) }
        )
    }
}
