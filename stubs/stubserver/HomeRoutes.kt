/*
 * Stand-in for the dictation server (with StubServer.kt): the home screen's sync. The device names
 * the user's dictations it keeps (their task ids); the server answers which of them it has received
 * whole, so the device may drop its files, and which it has not, so the device backs them up; and
 * whether the user is monitored (the user's setting "monitoring" in seed.json).
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok

object HomeRoutes {
    fun install(server: StubServer) {
        server.route("POST", "/api/v1/sync") { call ->
            val user = call.user!!
            val kept = call.json().optJSONArray("taskIds") ?: JSONArray()
            val tasks = server.list("tasks").objects().filter { it.getInt("userId") == user.getInt("id") }
                .associateBy { it.getInt("id") }
            val known = (0 until kept.length()).map { kept.getInt(it) }.filter { it in tasks }
            ok(JSONObject()
                .put("tasksToDelete", JSONArray(known.filter { tasks.getValue(it).getBoolean("uploadComplete") }))
                .put("tasksToBackup", JSONArray(known.filter { !tasks.getValue(it).getBoolean("uploadComplete") }))
                .put("monitoring", user.getJSONObject("settings").optBoolean("monitoring")))
        }
    }
}
