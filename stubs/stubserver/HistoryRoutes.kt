/*
 * Stand-in for the dictation server (with StubServer.kt): the task history, a page at a time,
 * filtered by a text and a creation-time range; seeded from seed.json's "historyTasks".
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok
import java.time.Instant

object HistoryRoutes {
    fun install(server: StubServer) {
        // page counts from 1; text matches the subject's name or id, or the task id; createdFrom
        // (inclusive) and createdTo (exclusive) are milliseconds since the epoch. isLastPage: no task follows this page.
        server.route("GET", "/api/v1/tasks/history") { call ->
            val page = call.query["page"]?.toInt() ?: 1
            val perPage = call.query["perPage"]?.toInt() ?: 10
            val text = call.query["text"].orEmpty().trim()
            val from = call.query["createdFrom"]?.let { Instant.ofEpochMilli(it.toLong()) }
            val to = call.query["createdTo"]?.let { Instant.ofEpochMilli(it.toLong()) }
            val userId = call.user!!.getInt("id")
            val found = server.list("historyTasks").objects()
                .filter { it.getInt("userId") == userId }
                .filter { text.isEmpty() || matches(it, text) }
                .filter { task ->
                    val createdAt = Instant.parse(task.getString("createdAt"))
                    (from == null || !createdAt.isBefore(from)) && (to == null || createdAt.isBefore(to))
                }
                .sortedByDescending { Instant.parse(it.getString("createdAt")) }
            val first = ((page - 1) * perPage).coerceAtMost(found.size)
            val last = (first + perPage).coerceAtMost(found.size)
            ok(JSONObject()
                .put("tasks", JSONArray(found.subList(first, last).map { publicTask(server, it) }))
                .put("isLastPage", last >= found.size))
        }
    }

    private fun matches(task: JSONObject, text: String): Boolean {
        val subject = task.getJSONObject("subject")
        return listOf(subject.optString("name"), subject.optString("visitorId"), task.getInt("id").toString())
            .any { it.contains(text, ignoreCase = true) }
    }

    private fun publicTask(server: StubServer, task: JSONObject): JSONObject {
        val id = task.getInt("id")
        return JSONObject()
            .put("id", id)
            .put("uuid", task.getString("uuid"))
            .put("status", task.getString("status"))
            .put("priority", task.getInt("priority"))
            .put("subject", task.getJSONObject("subject"))
            .put("audio", if (task.getBoolean("audio")) JSONObject().put("mp3", "${server.address}/api/v1/tasks/$id/audio.mp3") else JSONObject.NULL)
            .put("audioMeta", JSONObject().put("duration", task.getInt("duration")))
            .put("createdAt", task.getString("createdAt"))
            .put("hasNotes", task.getBoolean("hasNotes"))
            .put("hasAttachments", task.getBoolean("hasAttachments"))
    }
}
