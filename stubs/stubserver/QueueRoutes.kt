/*
 * Stand-in for the dictation server (with StubServer.kt): the user's tasks as the home screen's
 * lists read them (all, or those of some statuses; newest first), a task's priority, and starting an unfinished
 * upload over. The tasks are the list "tasks" of seed.json; uploadComplete tells whether the server
 * has received a task's whole recording.
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok
import java.time.Instant

object QueueRoutes {
    fun install(server: StubServer) {
        fun task(call: StubServer.Call): JSONObject? = server.list("tasks").objects().firstOrNull {
            it.getInt("id") == call.params[0].toInt() && it.getInt("userId") == call.user!!.getInt("id")
        }

        server.route("GET", "/api/v1/tasks") { call ->
            val statuses = call.query["status"]?.split(",")?.filter { it.isNotEmpty() }
            val tasks = server.list("tasks").objects().filter {
                it.getInt("userId") == call.user!!.getInt("id") && (statuses == null || it.getString("status") in statuses)
            }.sortedByDescending { Instant.parse(it.getString("createdAt")) }
            ok(JSONObject().put("tasks", JSONArray(tasks.map { PlaybackRoutes.withAudioAddress(server, it) })))
        }

        server.route("PUT", "/api/v1/tasks/{id}/priority") { call ->
            val task = task(call) ?: return@route error(404, "No such task")
            val priority = call.json().getInt("priority")
            if (priority !in 1..3) {
                return@route error(422, "Unknown priority")
            }
            task.put("priority", priority)
            ok(task)
        }

        server.route("POST", "/api/v1/tasks/{id}/reset") { call ->
            val task = task(call) ?: return@route error(404, "No such task")
            if (task.getBoolean("uploadComplete")) {
                return@route error(409, "The upload is complete")
            }
            // What was received of the recording is dropped; the next upload sends it whole.
            task.put("audio", JSONObject.NULL).put("audioMeta", JSONObject.NULL)
            ok(task)
        }
    }
}
