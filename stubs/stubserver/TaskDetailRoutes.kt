/*
 * Stand-in for the dictation server (with StubServer.kt): a task's transcription (its document),
 * editing it, approving or rejecting the task, and sending it back with a reason. The documents
 * are the list "taskDocuments" of seed.json, one per task id, with the task's status.
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok

object TaskDetailRoutes {
    private val waitingForApproval = setOf("wfa", "wfsa")

    fun install(server: StubServer) {
        fun document(call: StubServer.Call): JSONObject? = server.list("taskDocuments").objects().firstOrNull {
            it.getInt("taskId") == call.params[0].toInt() && it.getInt("userId") == call.user!!.getInt("id")
        }

        fun answer(document: JSONObject, user: JSONObject) = JSONObject()
            .put("fields", document.getJSONArray("fields"))
            .put("staticFields", document.getJSONArray("staticFields"))
            .put("editable", document.getString("status") in waitingForApproval)
            .put("editApprovalEnabled", user.getJSONObject("settings").optBoolean("editApprovalEnabled"))

        // The task's status, here and in the task lists the server keeps (queue and approval, history).
        fun setStatus(document: JSONObject, status: String) {
            document.put("status", status)
            listOf("tasks", "historyTasks").forEach { list ->
                server.data.optJSONArray(list)?.objects()?.filter { it.optInt("id") == document.getInt("taskId") }
                    ?.forEach { it.put("status", status) }
            }
        }

        server.route("GET", "/api/v1/tasks/{id}/detail") { call ->
            val document = document(call) ?: return@route error(404, "No such task")
            ok(answer(document, call.user!!))
        }

        server.route("PUT", "/api/v1/tasks/{id}/detail") { call ->
            val document = document(call) ?: return@route error(404, "No such task")
            if (document.getString("status") !in waitingForApproval) {
                return@route error(409, "The task is not waiting for approval")
            }
            val edited = call.json().getJSONArray("fields").objects().associate { it.getString("key") to it.getString("value") }
            val staticFields = document.getJSONArray("staticFields").let { a -> (0 until a.length()).map { a.getString(it) } }
            val fields = JSONArray()
            document.getJSONArray("fields").objects().forEach { field ->
                val key = field.getString("key")
                val value = if (key in staticFields) field.getString("value") else edited[key] ?: field.getString("value")
                fields.put(JSONObject().put("key", key).put("value", value))
            }
            document.put("fields", fields)
            ok(answer(document, call.user!!))
        }

        server.route("PUT", "/api/v1/tasks/{id}/status") { call ->
            val document = document(call) ?: return@route error(404, "No such task")
            if (document.getString("status") !in waitingForApproval) {
                return@route error(409, "The task is not waiting for approval")
            }
            setStatus(document, if (call.json().getBoolean("approved")) "completed" else "rejected")
            ok(JSONObject().put("status", document.getString("status")))
        }

        server.route("POST", "/api/v1/tasks/{id}/send-back") { call ->
            val document = document(call) ?: return@route error(404, "No such task")
            val reason = call.json().optString("reason").trim()
            if (reason.isEmpty()) {
                return@route error(422, "A reason is required")
            }
            if (document.getString("status") !in waitingForApproval) {
                return@route error(409, "The task is not waiting for approval")
            }
            document.getJSONArray("sendBackReasons").put(reason)
            setStatus(document, "edit")
            ok(JSONObject().put("status", document.getString("status")))
        }
    }
}
