/*
 * Stand-in for the dictation server (with StubServer.kt): a task's notes (list, add) and its
 * attachments (list, upload, download, the "include in the document" flag, delete). The data are
 * the lists "taskNotes" and "taskAttachments" of seed.json; an attachment's file is its "content"
 * in Base64. An attachment marked "quarantine" or "unreadable" is refused on download with the
 * server's codes for those cases.
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok
import java.time.Instant
import java.util.Base64

/**
 * Registers the note and attachment routes. The local helpers create taskNotes and taskAttachments
 * in server.data on first use, give a new entry the highest id in its list plus one (1 when the
 * list is empty), and copy hasNotes or hasAttachments onto each entry with that id in tasks and
 * historyTasks.
 */
object NotesAttachmentsRoutes {
    const val QUARANTINE_CODE = 90154522
    const val UNKNOWN_ATTACHMENT_ERROR_CODE = 74125313

    fun install(server: StubServer) {
        fun notes() = server.data.optJSONArray("taskNotes") ?: JSONArray().also { server.data.put("taskNotes", it) }
        fun attachments() = server.data.optJSONArray("taskAttachments") ?: JSONArray().also { server.data.put("taskAttachments", it) }
        fun nextId(array: JSONArray) = (array.objects().maxOfOrNull { it.getInt("id") } ?: 0) + 1

        // The flag on the task lists the server keeps (queue and approval, history).
        fun mark(taskId: Int, flag: String, value: Boolean) = listOf("tasks", "historyTasks").forEach { list ->
            server.data.optJSONArray(list)?.objects()?.filter { it.optInt("id") == taskId }?.forEach { it.put(flag, value) }
        }

        fun attachmentOf(call: StubServer.Call): JSONObject? = attachments().objects().firstOrNull {
            it.getInt("taskId") == call.params[0].toInt() && it.getInt("id") == call.params[1].toInt()
        }

        fun answer(attachment: JSONObject) = JSONObject()
            .put("id", attachment.getInt("id"))
            .put("format", attachment.getString("format"))
            .put("originalFileName", attachment.getString("originalFileName"))
            .put("ownerName", attachment.opt("ownerName"))
            .put("createdAt", attachment.getString("createdAt"))
            .put("include", attachment.getBoolean("include"))

        server.route("GET", "/api/v1/tasks/{id}/notes") { call ->
            val taskId = call.params[0].toInt()
            ok(JSONArray(notes().objects().filter { it.getInt("taskId") == taskId }.sortedBy { it.getString("createdAt") }))
        }

        server.route("POST", "/api/v1/tasks/{id}/notes") { call ->
            val content = call.json().optString("content")
            if (content.isBlank()) {
                return@route error(422, "A note needs content")
            }
            val user = call.user!!
            val note = JSONObject()
                .put("id", nextId(notes()))
                .put("taskId", call.params[0].toInt())
                .put("content", content)
                .put("createdAt", Instant.now().toString())
                .put("user", JSONObject().put("id", user.getInt("id")).put("name", user.optString("name")))
            notes().put(note)
            mark(call.params[0].toInt(), "hasNotes", true)
            ok(note)
        }

        server.route("GET", "/api/v1/tasks/{id}/attachments") { call ->
            val taskId = call.params[0].toInt()
            ok(JSONArray(attachments().objects().filter { it.getInt("taskId") == taskId }.map { answer(it) }))
        }

        server.route("POST", "/api/v1/tasks/{id}/attachments") { call ->
            val fileName = call.query["fileName"].orEmpty()
            if (call.body.isEmpty() || fileName.isEmpty()) {
                return@route error(422, "A file and its name are required")
            }
            val attachment = JSONObject()
                .put("id", nextId(attachments()))
                .put("taskId", call.params[0].toInt())
                .put("format", fileName.substringAfterLast('.', "").lowercase())
                .put("originalFileName", fileName)
                .put("ownerName", call.user!!.optString("name"))
                .put("createdAt", Instant.now().toString())
                .put("include", call.query["include"] == "true")
                .put("content", Base64.getEncoder().encodeToString(call.body))
            attachments().put(attachment)
            mark(call.params[0].toInt(), "hasAttachments", true)
            ok(answer(attachment))
        }

        server.route("PUT", "/api/v1/tasks/{id}/attachments/{attachmentId}") { call ->
            val attachment = attachmentOf(call) ?: return@route error(404, "No such attachment")
            val include = call.json().getBoolean("include")
            if (include && attachment.getString("format") != "pdf") {
                return@route error(422, "Only a PDF can be included in the document")
            }
            attachment.put("include", include)
            ok(answer(attachment))
        }

        server.route("DELETE", "/api/v1/tasks/{id}/attachments/{attachmentId}") { call ->
            val attachment = attachmentOf(call) ?: return@route error(404, "No such attachment")
            val array = attachments()
            array.remove(array.objects().indexOf(attachment))
            val taskId = call.params[0].toInt()
            // The flag is recomputed, not cleared: a task with two attachments keeps
            // hasAttachments true after one delete and gets false only after the last one goes.
            mark(taskId, "hasAttachments", array.objects().any { it.getInt("taskId") == taskId })
            ok()
        }

        server.route("GET", "/api/v1/tasks/{id}/attachments/{attachmentId}/file") { call ->
            val attachment = attachmentOf(call) ?: return@route error(404, "No such attachment")
            when {
                attachment.optBoolean("quarantine") -> StubServer.Answer(403,
                    JSONObject().put("code", QUARANTINE_CODE).put("message", "The file is in quarantine"))
                attachment.optBoolean("unreadable") -> StubServer.Answer(500,
                    JSONObject().put("code", UNKNOWN_ATTACHMENT_ERROR_CODE).put("message", "The file can't be read"))
                else -> ok(Base64.getDecoder().decode(attachment.getString("content")))
            }
        }
    }
}
