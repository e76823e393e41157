/*
 * Stand-in for the monitor server, the Socket.IO end of the app's remote monitoring (the app's
 * MonitorWebSocketService), which can't be had here. A small Socket.IO v4 server of its own on
 * 127.0.0.1 (a free port, JDK sockets): Engine.IO v4 over the websocket transport only, the
 * Socket.IO v5 packets the client (socket.io-client 2.x) speaks, one namespace (the address's
 * path). It sends a command to the connected clients and records what they answer on
 * "app:ws:send:res", and the token each client connected with.
 */
package monitorserver

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A Socket.IO server always serves the main namespace "/", but this one answers a CONNECT to any
 * namespace other than its own with a CONNECT_ERROR, so a client has only that one namespace to
 * join.
 */
class MonitorServer(private val namespace: String = "/monitor") : Closeable {

    private val serverSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val clients = CopyOnWriteArrayList<Client>()
    private val connections = LinkedBlockingQueue<String>()

    /** The arguments of each "app:ws:send:res" the clients sent, in order. */
    val answers = LinkedBlockingQueue<JSONArray>()

    /** The monitor address the app's setting takes: the namespace on this server. */
    val address: String get() = "http://127.0.0.1:${serverSocket.localPort}$namespace"

    fun start(): MonitorServer = apply {
        thread(isDaemon = true, name = "monitor-accept") {
            while (!serverSocket.isClosed) {
                val socket = try {
                    serverSocket.accept()
                } catch (e: IOException) {
                    break
                }
                thread(isDaemon = true, name = "monitor-client") { Client(socket).run() }
            }
        }
    }

    /** Waits for a client to join the namespace; gives the token it connected with, or null. */
    fun awaitConnection(timeoutMillis: Long): String? = connections.poll(timeoutMillis, TimeUnit.MILLISECONDS)

    /** Waits for the next answer on "app:ws:send:res", or null. */
    fun awaitAnswer(timeoutMillis: Long): JSONArray? = answers.poll(timeoutMillis, TimeUnit.MILLISECONDS)

    /** Emits event with its arguments to every client in the namespace. */
    fun send(event: String, vararg args: Any) {
        val data = JSONArray().put(event)
        args.forEach { data.put(it) }
        clients.filter { it.joined }.forEach { it.sendPacket("2", data.toString()) }
    }

    override fun close() {
        serverSocket.close()
        clients.forEach { it.close() }
    }

    private inner class Client(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output: OutputStream = socket.getOutputStream()
        private val sid = UUID.randomUUID().toString()
        private var token = ""

        @Volatile
        var joined = false

        fun run() {
            try {
                if (!handshake()) return
                clients += this
                sendText("0" + JSONObject()
                    .put("sid", sid)
                    .put("upgrades", JSONArray())
                    .put("pingInterval", PING_INTERVAL)
                    .put("pingTimeout", PING_TIMEOUT)
                    .put("maxPayload", 1000000))
                thread(isDaemon = true, name = "monitor-ping") {
                    try {
                        while (!socket.isClosed) {
                            Thread.sleep(PING_INTERVAL.toLong())
                            if (!socket.isClosed) sendText("2")
                        }
                    } catch (e: Exception) {
                        // the client went away
                    }
                }
                while (true) {
                    val text = readMessage() ?: break
                    onEngineIoPacket(text)
                }
            } catch (e: Exception) {
                // the client went away
            } finally {
                close()
            }
        }

        fun close() {
            clients -= this
            joined = false
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }

        /** The websocket upgrade of GET /socket.io/?EIO=4&transport=websocket. */
        private fun handshake(): Boolean {
            val requestLine = readLine() ?: return false
            val headers = generateSequence { readLine()?.takeIf { it.isNotEmpty() } }
                .map { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
                .toMap()
            val target = requestLine.split(" ").getOrElse(1) { "" }
            val query = target.substringAfter("?", "").split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val key = headers["sec-websocket-key"]
            if (!target.startsWith("/socket.io/") || query["EIO"] != "4" || query["transport"] != "websocket" || key == null) {
                output.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                output.flush()
                return false
            }
            token = query["token"].orEmpty()
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).toByteArray())
            )
            output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            output.flush()
            return true
        }

        private fun readLine(): String? {
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0) return null
                if (b == '\n'.code) return line.toString().trimEnd('\r')
                line.append(b.toChar())
            }
        }

        /** Engine.IO v4: 1 close, 2 ping, 3 pong, 4 message, 6 noop. */
        private fun onEngineIoPacket(text: String) {
            // A pong ('3') or a noop is dropped, and no timer closes a client whose pong fails to
            // arrive within the announced pingTimeout, as an Engine.IO server would.
            when (text.firstOrNull()) {
                '1' -> close()
                '2' -> sendText("3" + text.substring(1))
                '4' -> onSocketIoPacket(text.substring(1))
            }
        }

        /** Socket.IO v5: 0 connect, 1 disconnect, 2 event, 3 ack; [/namespace,][ack id]data. */
        private fun onSocketIoPacket(text: String) {
            var rest = text.substring(1)
            var nsp = "/"
            if (rest.startsWith("/")) {
                nsp = rest.substringBefore(",")
                rest = rest.substringAfter(",", "")
            }
            val ackId = rest.takeWhile { it.isDigit() }
            rest = rest.substring(ackId.length)
            // Binary events and binary acks (types 5 and 6) match no branch and are dropped,
            // whereas a Socket.IO server rebuilds them from their attachments.
            when (text.firstOrNull()) {
                '0' -> if (nsp == namespace) {
                    joined = true
                    sendPacket("0", JSONObject().put("sid", UUID.randomUUID().toString()).toString())
                    connections.put(token)
                } else {
                    sendPacket("4", JSONObject().put("message", "Invalid namespace").toString(), nsp)
                }
                '1' -> joined = false
                '2' -> {
                    val data = JSONArray(rest)
                    if (data.optString(0) == "app:ws:send:res") {
                        val args = JSONArray()
                        for (i in 1 until data.length()) args.put(data.get(i))
                        answers.put(args)
                    }
                    // The ack always carries no arguments, whereas a Socket.IO server sends back
                    // whatever its handler passes to the acknowledgement callback.
                    if (ackId.isNotEmpty()) sendPacket("3", "$ackId[]", nsp)
                }
            }
        }

        fun sendPacket(type: String, data: String, nsp: String = namespace) {
            sendText("4" + type + (if (nsp == "/") "" else "$nsp,") + data)
        }

        /** One unmasked, final text frame. */
        @Synchronized
        private fun sendText(text: String) {
            val payload = text.toByteArray(Charsets.UTF_8)
            output.write(0x81)
            when {
                payload.size < 126 -> output.write(payload.size)
                payload.size < 65536 -> {
                    output.write(126)
                    output.write(payload.size shr 8)
                    output.write(payload.size and 0xff)
                }
                else -> {
                    output.write(127)
                    for (shift in 56 downTo 0 step 8) output.write(((payload.size.toLong() shr shift) and 0xff).toInt())
                }
            }
            output.write(payload)
            output.flush()
        }

        /** The next text message (its frames joined); answers pings; null once the client closes. */
        private fun readMessage(): String? {
            val message = ByteArrayOutputStream()
            while (true) {
                val first = input.readUnsignedByte()
                val opcode = first and 0x0f
                val second = input.readUnsignedByte()
                var length = (second and 0x7f).toLong()
                if (length == 126L) length = input.readUnsignedShort().toLong()
                else if (length == 127L) length = input.readLong()
                val mask = if (second and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
                val payload = ByteArray(length.toInt()).also { input.readFully(it) }
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (opcode) {
                    // A close frame ends reading without a close frame sent back, which a
                    // WebSocket endpoint normally sends before closing the connection.
                    0x8 -> return null
                    0x9 -> synchronized(this) {
                        output.write(0x8a)
                        output.write(payload.size)
                        output.write(payload)
                        output.flush()
                    }
                    // Binary frames are decoded as UTF-8 and handled as text packets, whereas
                    // Engine.IO v4 sends binary data as raw binary frames with no type prefix.
                    0x0, 0x1, 0x2 -> {
                        message.write(payload)
                        if (first and 0x80 != 0) return message.toString("UTF-8")
                    }
                }
            }
        }
    }

    private companion object {
        const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        const val PING_INTERVAL = 25000
        const val PING_TIMEOUT = 20000
    }
}
