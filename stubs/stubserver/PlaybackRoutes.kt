/*
 * Stand-in for the dictation server (with StubServer.kt): a task's recording as MP3, the address
 * the app's MediaPlayer streams (without a login, as the player sends no token). The recording is
 * silence as long as the task's duration: "tasks" at their "audio" "mp3" path (the task list sends
 * it as a full address), "historyTasks" at /api/v1/tasks/{id}/audio.mp3.
 */
package stubserver

import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok

object PlaybackRoutes {
    fun install(server: StubServer) {
        server.route("GET", "/audio/{name}", authenticated = false) { call ->
            val task = server.list("tasks").objects().firstOrNull {
                it.optJSONObject("audio")?.optString("mp3") == "/audio/${call.params[0]}"
            } ?: return@route error(404, "No such recording")
            ok(silence(task.getJSONObject("audioMeta").getLong("duration")))
        }

        server.route("GET", "/api/v1/tasks/{id}/audio.mp3", authenticated = false) { call ->
            val task = server.list("historyTasks").objects().firstOrNull {
                it.getInt("id") == call.params[0].toInt() && it.getBoolean("audio")
            } ?: return@route error(404, "No such recording")
            ok(silence(task.getLong("duration")))
        }
    }

    /** A copy of a "tasks" entry whose recording address is the full one this server answers at. */
    fun withAudioAddress(server: StubServer, task: JSONObject): JSONObject {
        val copy = JSONObject(task.toString())
        copy.optJSONObject("audio")?.let { it.put("mp3", server.address + it.getString("mp3")) }
        return copy
    }

    /** MPEG-1 Layer III frames of silence (128 kbit/s, 44.1 kHz, mono), 1152 samples each. */
    fun silence(durationMillis: Long): ByteArray {
        val frameSize = 417
        val frames = (durationMillis * 44100 / 1152 / 1000).toInt().coerceAtLeast(1)
        val bytes = ByteArray(frames * frameSize)
        for (i in 0 until frames) {
            val at = i * frameSize
            bytes[at] = 0xFF.toByte()
            bytes[at + 1] = 0xFB.toByte()
            bytes[at + 2] = 0x90.toByte()
            bytes[at + 3] = 0xC4.toByte()
        }
        return bytes
    }
}
