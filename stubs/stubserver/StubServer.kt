/*
 * Stand-in for the dictation server, which can't be had here. A small working HTTP + JSON server
 * on 127.0.0.1 that keeps its data in memory, seeded from seed.json beside this file, and answers
 * the app's requests for real: tokens it issued are checked, changes show on the next read.
 * Tests and the start command run it in the same JVM and point the app's server address at it.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class StubServer(seed: File = File("stubs/stubserver/seed.json")) : Closeable {

    /** One request as the handlers see it. */
    class Call(
        val method: String,
        val path: String,
        val params: List<String>,
        val query: Map<String, String>,
        val body: ByteArray,
        val user: JSONObject?,
        val token: String? = null,
        val headers: Map<String, String> = emptyMap()
    ) {
        fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
    }

    class Answer(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val pattern: Regex, val authenticated: Boolean, val handler: (Call) -> Answer)

    val data: JSONObject = JSONObject(seed.readText())
    private val tokens = mutableMapOf<String, Int>()
    private val routes = mutableListOf<Route>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address the app's server setting takes. */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        Routes.install(this)
    }

    fun start(): StubServer = apply { server.start() }

    override fun close() = server.stop(0)

    fun route(method: String, path: String, authenticated: Boolean = true, handler: (Call) -> Answer) {
        val pattern = Regex("^" + path.replace(Regex("\\{[a-zA-Z]+\\}"), "([^/]+)") + "$")
        routes += Route(method, pattern, authenticated, handler)
    }

    fun list(name: String): JSONArray = data.getJSONArray(name)

    fun users(): List<JSONObject> = list("users").objects()

    fun issueToken(user: JSONObject): String =
        UUID.randomUUID().toString().also { synchronized(tokens) { tokens[it] = user.getInt("id") } }

    fun revokeToken(token: String) = synchronized(tokens) { tokens.remove(token) }

    private fun userOf(exchange: HttpExchange): JSONObject? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val id = synchronized(tokens) { tokens[token] } ?: return null
        return users().firstOrNull { it.getInt("id") == id }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val body = exchange.requestBody.readBytes()
        val answer = synchronized(data) {
            val route = routes.firstOrNull { it.method == exchange.requestMethod && it.pattern.matches(path) }
            val user = userOf(exchange)
            when {
                route == null -> error(404, "Not found: ${exchange.requestMethod} $path")
                route.authenticated && user == null -> error(401, "Invalid token")
                else -> try {
                    val params = route.pattern.find(path)!!.groupValues.drop(1)
                    route.handler(Call(exchange.requestMethod, path, params, query, body, user,
                        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                        exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }))
                } catch (e: Exception) {
                    error(400, e.message ?: e.toString())
                }
            }
        }
        val bytes = when (val b = answer.body) {
            null -> ByteArray(0)
            is ByteArray -> b
            else -> b.toString().toByteArray(Charsets.UTF_8)
        }
        exchange.responseHeaders.add("Content-Type", answer.headers["Content-Type"]
            ?: if (answer.body is ByteArray) "application/octet-stream" else "application/json")
        answer.headers.filterKeys { it != "Content-Type" }.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    companion object {
        fun ok(body: Any? = JSONObject()) = Answer(200, body)

        fun error(status: Int, message: String) = Answer(status, JSONObject().put("code", status).put("message", message))

        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    }
}
