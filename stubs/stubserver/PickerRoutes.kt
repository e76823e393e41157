/*
 * Stand-in for the dictation server (with StubServer.kt): the recorder's and settings' pickers.
 * The groups ("groups" of seed.json; old ones are still listed), the document types of each group
 * ("documentTypes", by "groupId"), and the user's group, default document type and default priority,
 * which a change keeps on the user together with the app and device that made it ("client").
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok

object PickerRoutes {
    fun install(server: StubServer) {
        server.route("GET", "/api/v1/groups") {
            ok(JSONArray(server.list("groups").objects()))
        }

        server.route("GET", "/api/v1/groups/{id}/document-types") { call ->
            val groupId = call.params[0].toInt()
            if (group(server, groupId) == null) {
                return@route error(404, "No such group")
            }
            ok(JSONArray(documentTypes(server, groupId).map { JSONObject().put("id", it.getInt("id")).put("title", it.getString("title")) }))
        }

        // A new group keeps the user's document type only if the group has it; else the group's first.
        server.route("PUT", "/api/v1/users/me/group") { call ->
            val body = call.json()
            val group = group(server, body.optInt("groupId", -1))
            if (group == null || group.optBoolean("old")) {
                return@route error(422, "No such group")
            }
            val user = call.user!!
            user.put("group", JSONObject().put("id", group.getInt("id")).put("name", group.getString("name")))
            val types = documentTypes(server, group.getInt("id"))
            val currentType = user.optJSONObject("documentType")?.optInt("id")
            val type = types.firstOrNull { it.getInt("id") == currentType } ?: types.firstOrNull()
            user.put("documentType", type?.let { JSONObject().put("id", it.getInt("id")).put("title", it.getString("title")) } ?: JSONObject.NULL)
            user.put("client", client(body))
            ok(AuthRoutes.publicUser(user))
        }

        server.route("PUT", "/api/v1/users/me/document-type") { call ->
            val body = call.json()
            val user = call.user!!
            val groupId = user.optJSONObject("group")?.optInt("id")
                ?: return@route error(422, "Select a group first")
            val type = documentTypes(server, groupId).firstOrNull { it.getInt("id") == body.optInt("documentTypeId", -1) }
                ?: return@route error(422, "No such document type in the user's group")
            user.put("documentType", JSONObject().put("id", type.getInt("id")).put("title", type.getString("title")))
            user.put("client", client(body))
            ok(AuthRoutes.publicUser(user))
        }

        // The default priority a user picks in settings: 1 (normal) to 3 (urgent).
        server.route("PUT", "/api/v1/users/me/priority") { call ->
            val body = call.json()
            val priority = body.optInt("priority", -1)
            if (priority !in 1..3) {
                return@route error(422, "Unknown priority")
            }
            val user = call.user!!
            user.put("priority", priority)
            user.put("client", client(body))
            ok(AuthRoutes.publicUser(user))
        }
    }

    private fun group(server: StubServer, id: Int): JSONObject? =
        server.list("groups").objects().firstOrNull { it.getInt("id") == id }

    private fun documentTypes(server: StubServer, groupId: Int): List<JSONObject> =
        server.list("documentTypes").objects().filter { it.getInt("groupId") == groupId }

    /** The app and device a change came from. */
    private fun client(body: JSONObject): JSONObject = JSONObject()
        .put("appVersion", body.optString("appVersion"))
        .put("packageName", body.optString("packageName"))
        .put("deviceName", body.optString("deviceName"))
        .put("osVersion", body.optString("osVersion"))
}
