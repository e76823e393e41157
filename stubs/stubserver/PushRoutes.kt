/*
 * Stand-in for the dictation server (with StubServer.kt): the push part. A device registers its
 * push token for the logged-in user; the entry joins the list "devices" of seed.json (one per
 * device id, so a new token replaces the device's old one), which logout and the token's delete
 * also read.
 */
package stubserver

import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok

object PushRoutes {
    fun install(server: StubServer) {
        server.route("PUT", "/api/v1/devices/{deviceId}/push-token") { call ->
            val body = call.json()
            val pushToken = body.optString("pushToken")
            if (pushToken.isBlank()) {
                return@route error(422, "A push token is required")
            }
            val device = body.put("deviceId", call.params[0]).put("userId", call.user!!.getInt("id"))
            val devices = server.list("devices")
            val index = devices.objects().indexOfFirst { it.optString("deviceId") == call.params[0] }
            if (index >= 0) devices.put(index, device) else devices.put(device)
            ok(device)
        }
    }
}
