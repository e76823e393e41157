/*
 * Stand-in for the dictation server (with StubServer.kt): the diagnostic lines a device sends
 * (its WhisperLog), kept in the list "logs" with the id of the user who sent them.
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok

object LogRoutes {
    fun install(server: StubServer) {
        if (!server.data.has("logs")) server.data.put("logs", JSONArray())

        server.route("POST", "/api/v1/logs") { call ->
            val logs = call.json().optJSONArray("logs")
                ?: return@route error(422, "The logs are required")
            logs.objects().forEach { server.list("logs").put(JSONObject(it.toString()).put("sentBy", call.user!!.getInt("id"))) }
            ok(JSONObject().put("received", logs.length()))
        }
    }
}
