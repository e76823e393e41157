/*
 * Stand-in for the dictation server (with StubServer.kt): a dictation's way to the server. The app
 * creates the dictation's task (it joins the user's "tasks" without its recording; a dictation made
 * again for a sent-back task replaces that task; the dictation's note joins "taskNotes"), puts the
 * recording in the storage (S3Routes.kt) and tells the server it is there. The server then
 * transcodes it: a WAV recording becomes the task's MP3 (PlaybackRoutes.kt serves it), anything
 * else is a transcoding error; the transcoding's state is answered on request. The notice's answer
 * also hands over, once, the user's tasks the device is asked to delete or back up
 * ("deleteRequests" and "backupRequests" of the data, entries {"userId", "taskId"}).
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant

object UploadRoutes {
    fun install(server: StubServer) {
        fun task(call: StubServer.Call): JSONObject? = server.list("tasks").objects().firstOrNull {
            it.getInt("id") == call.params[0].toInt() && it.getInt("userId") == call.user!!.getInt("id")
        }

        // The requests of one kind for the user, taken out of the data.
        fun handOver(name: String, userId: Int): JSONArray {
            val requests = server.data.optJSONArray(name) ?: return JSONArray()
            val mine = requests.objects().filter { it.getInt("userId") == userId }
            server.data.put(name, JSONArray(requests.objects().filter { it.getInt("userId") != userId }))
            return JSONArray(mine.map { it.getInt("taskId") })
        }

        server.route("POST", "/api/v1/tasks") { call ->
            val body = call.json()
            val uuid = body.optString("uuid")
            if (uuid.isEmpty()) {
                return@route error(422, "A task needs the uuid of its recording")
            }
            val userId = call.user!!.getInt("id")
            val tasks = server.list("tasks")
            // A dictation sent again after its upload was cut off keeps the task it was given.
            tasks.objects().firstOrNull { it.optString("uuid") == uuid && it.getInt("userId") == userId }?.let {
                return@route ok(PlaybackRoutes.withAudioAddress(server, it))
            }
            if (body.has("oldTaskId")) {
                val parent = tasks.objects().indexOfFirst { it.getInt("id") == body.getInt("oldTaskId") && it.getInt("userId") == userId }
                if (parent < 0) {
                    return@route error(404, "No such task to replace")
                }
                tasks.remove(parent)
            }
            val ids = listOf("tasks", "historyTasks").flatMap { server.data.optJSONArray(it)?.objects().orEmpty() }.map { it.getInt("id") }
            val note = body.optString("note")
            val task = JSONObject()
                .put("id", (ids.maxOrNull() ?: 0) + 1)
                .put("userId", userId)
                .put("uuid", uuid)
                .put("status", "new")
                .put("priority", body.optInt("priority", 1))
                .put("subject", body.optJSONObject("subject") ?: JSONObject.NULL)
                .put("groupId", body.opt("groupId") ?: JSONObject.NULL)
                .put("documentTypeId", body.opt("documentTypeId") ?: JSONObject.NULL)
                .put("audio", JSONObject.NULL)
                .put("audioMeta", JSONObject().put("duration", body.optLong("duration")))
                .put("createdAt", Instant.now().toString())
                .put("hasNotes", note.isNotBlank())
                .put("hasAttachments", false)
                .put("uploadComplete", false)
            tasks.put(task)
            if (note.isNotBlank()) {
                val notes = server.data.optJSONArray("taskNotes") ?: JSONArray().also { server.data.put("taskNotes", it) }
                notes.put(JSONObject()
                    .put("id", (notes.objects().maxOfOrNull { it.getInt("id") } ?: 0) + 1)
                    .put("taskId", task.getInt("id"))
                    .put("content", note)
                    .put("createdAt", task.getString("createdAt"))
                    .put("user", JSONObject().put("id", userId).put("name", call.user.optString("name"))))
            }
            ok(task)
        }

        server.route("POST", "/api/v1/tasks/{id}/upload-finished") { call ->
            val task = task(call) ?: return@route error(404, "No such task")
            val body = call.json()
            val bucket = server.data.getJSONObject("storage").getString("bucket")
            val recording = S3Routes.objectOf(server, bucket, body.optString("key"))
                ?: return@route error(409, "The recording was not received")
            task.put("uploadComplete", true)
            val duration = wavDurationMillis(recording)
            if (duration == null) {
                task.put("transcoding", "error")
            } else {
                task.put("transcoding", "done")
                    .put("audio", JSONObject().put("mp3", "/audio/${task.getString("uuid")}.mp3"))
                    .put("audioMeta", JSONObject().put("duration", duration))
            }
            val userId = call.user!!.getInt("id")
            ok(JSONObject()
                .put("task", PlaybackRoutes.withAudioAddress(server, task))
                .put("tasksToDelete", handOver("deleteRequests", userId))
                .put("tasksToBackup", handOver("backupRequests", userId)))
        }

        server.route("GET", "/api/v1/tasks/{id}/transcoding") { call ->
            val task = task(call) ?: return@route error(404, "No such task")
            ok(JSONObject()
                .put("status", task.optString("transcoding", "pending"))
                .put("task", PlaybackRoutes.withAudioAddress(server, task)))
        }
    }

    /** The length of a WAV (RIFF, PCM) recording in milliseconds; null for anything else. */
    private fun wavDurationMillis(bytes: ByteArray): Long? {
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") {
            return null
        }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var bytesPerSecond = 0
        var at = 12
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4, Charsets.US_ASCII)
            val size = buffer.getInt(at + 4)
            when (id) {
                "fmt " -> bytesPerSecond = buffer.getInt(at + 8 + 8)
                "data" -> return if (bytesPerSecond > 0) minOf(size.toLong(), (bytes.size - at - 8).toLong()) * 1000 / bytesPerSecond else null
            }
            at += 8 + size + (size and 1)
        }
        return null
    }
}
