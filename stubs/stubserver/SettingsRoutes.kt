/*
 * Stand-in for the dictation server (with StubServer.kt): the settings screen's part. The
 * logged-in user and its settings, the device a user reports (its validation status and root
 * flag among what is kept), the security PIN, logout, and the user manuals (the list
 * "userManuals" of seed.json, each manual's PDF file made from its "pages").
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok

/**
 * Registers the settings routes. They change the caller's user record, or the devices and
 * userManuals lists, in place, and pdf rebuilds a manual's file from its pages on every download.
 */
object SettingsRoutes {
    fun install(server: StubServer) {
        server.route("GET", "/api/v1/users/me") { call ->
            ok(AuthRoutes.publicUser(call.user!!))
        }

        server.route("PUT", "/api/v1/users/me") { call ->
            val body = call.json()
            if (!body.has("confirmUploadEnabled")) {
                return@route error(422, "Nothing to change")
            }
            call.user!!.put("confirmUploadEnabled", body.getBoolean("confirmUploadEnabled"))
            ok(AuthRoutes.publicUser(call.user))
        }

        server.route("PUT", "/api/v1/users/me/settings") { call ->
            val body = call.json()
            if (!body.has("notifyPendingApproval")) {
                return@route error(422, "Nothing to change")
            }
            call.user!!.getJSONObject("settings").put("notifyPendingApproval", body.getBoolean("notifyPendingApproval"))
            ok(AuthRoutes.publicUser(call.user))
        }

        server.route("PUT", "/api/v1/users/me/security-pin") { call ->
            val pin = call.json().optString("securityPin")
            val user = call.user!!
            if (!user.getJSONObject("settings").optBoolean("allowSecurityPin") && user.isNull("securityPin")) {
                return@route error(403, "A security PIN is not allowed for this user")
            }
            if (!Regex("^[0-9]{4,8}$").matches(pin)) {
                return@route error(422, "A security PIN has 4 to 8 digits")
            }
            user.put("securityPin", pin)
            ok(AuthRoutes.publicUser(user))
        }

        server.route("DELETE", "/api/v1/users/me/security-pin") { call ->
            call.user!!.put("securityPin", JSONObject.NULL)
            ok(AuthRoutes.publicUser(call.user))
        }

        server.route("POST", "/api/v1/devices") { call ->
            val body = call.json().put("userId", call.user!!.getInt("id"))
            val devices = server.list("devices")
            // Devices are matched by pushToken, so a report with a new token appends an entry.
            val index = devices.objects().indexOfFirst { it.getString("pushToken") == body.optString("pushToken") }
            // A report updates what it names and keeps the rest (the settings screen sends no root flag).
            val device = if (index >= 0) devices.getJSONObject(index) else JSONObject().also { devices.put(it) }
            body.keys().forEach { device.put(it, body.get(it)) }
            ok(device)
        }

        server.route("POST", "/api/v1/auth/logout") { call ->
            server.revokeToken(call.token!!)
            val devices = server.list("devices")
            val index = devices.objects().indexOfFirst { it.getString("pushToken") == call.json().optString("pushToken") }
            if (index >= 0) devices.remove(index)
            ok()
        }

        server.route("GET", "/api/v1/user-manuals") {
            ok(JSONArray(server.list("userManuals").objects().map { manual ->
                JSONObject()
                    .put("name", manual.getString("name"))
                    .put("filename", manual.getString("filename"))
                    .put("updatedAt", manual.getLong("updatedAt"))
            }))
        }

        server.route("GET", "/api/v1/user-manuals/{filename}") { call ->
            val manual = server.list("userManuals").objects().firstOrNull { it.getString("filename") == call.params[0] }
                ?: return@route error(404, "No such user manual")
            val pages = manual.getJSONArray("pages")
            ok(pdf((0 until pages.length()).map { pages.getString(it) }))
        }
    }

    /** A PDF file of one A4 page for each text, the text written at the top of its page. */
    fun pdf(texts: List<String>): ByteArray {
        val objects = mutableListOf<String>()
        // Objects 1 to 3 are the catalog, page tree and font; page i is object 4 + 2i and its
        // content stream is the next, so two texts give pages 4 and 6 with streams 5 and 7.
        val pageIds = texts.indices.map { 4 + it * 2 }
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${texts.size} >>"
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        texts.forEachIndexed { index, text ->
            val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            val content = "BT /F1 24 Tf 72 760 Td ($escaped) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${pageIds[index] + 1} 0 R >>"
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { index, body ->
            out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
