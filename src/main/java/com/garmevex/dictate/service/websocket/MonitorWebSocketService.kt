/*
 * Runs a foreground service that keeps one Socket.IO connection to the monitor server,
 * authenticated with the stored user's token. Two intent actions, sent through the companion
 * helpers, drive it: one creates or reconnects the socket, and the other emits a string array back
 * over it. Each incoming "app:ws:send:req" event is acknowledged at once, parsed, and passed to
 * MonitorDataSender with a NotifyWebSocket entry of "true". The socket field is shared by
 * onStartCommand, the listener and onDestroy, which disconnects it. onCreate injects dependencies
 * and shows the foreground notification before any command is handled.
 */
package com.garmevex.dictate.service.websocket

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.monitor.data.MonitorDataSender
import com.garmevex.dictate.rules.domain.mappable.parseMonitorRequest
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.monitorAddress
import com.garmevex.dictate.notification.NotificationChannels
import io.realm.Realm
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import javax.inject.Inject
import org.json.JSONArray

class MonitorWebSocketService : Service() {

    companion object {
        /**
         * On Android O and later, startForegroundService requires the service to call
         * startForeground soon after starting, and onCreate does this through
         * showForegroundNotification.
         */
        fun startWebSocket(context: Context) {
            val startWebSocketIntent = Intent(
                context,
                MonitorWebSocketService::class.java
            ).apply {
                action = "StartWebSocket"
            }
            ContextCompat.startForegroundService(context, startWebSocketIntent)
        }

        /**
         * Each string in args becomes one element of the emitted JSON array. If the socket is not
         * connected when the intent arrives, the data is not emitted and is not kept for later.
         */
        fun sendNotifyActionCompleted(context: Context, vararg args: String) {
            val notifyActionCompletedIntent = Intent(
                context,
                MonitorWebSocketService::class.java
            ).apply {
                action = "NotifyActionCompleted"
                // A vararg String parameter is a String array, so onStartCommand reads it back
                // with getStringArrayExtra under the same key.
                putExtra("WebSocketData", args)
            }
            ContextCompat.startForegroundService(context, notifyActionCompletedIntent)
        }
    }

    // Socket.IO
    private var socket: Socket? = null

    @Inject
    lateinit var okHttpClientManager: OkHttpClientManager

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before onStartCommand, so okHttpClientManager is injected before the
        // socket options read it; reading it earlier would throw for an uninitialized lateinit.
        AppComponentHolder.from(this)
            .appComponent()
            .inject(this)
        showForegroundNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        socket?.disconnect()
        socket = null
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // A null intent or an unknown action matches no branch and does nothing.
        when (intent?.action) {
            "NotifyActionCompleted" -> {
                if (socket?.connected() == true) {
                    val arrayData = intent?.getStringArrayExtra("WebSocketData")
                    arrayData?.let {
                        socket?.emit("app:ws:send:res", JSONArray(it))
                    }
                }
            }
            "StartWebSocket" -> {
                // The Realm instance is opened only to read the token and is closed at once. With
                // no valid user the token is "", and no socket is created.
                val realm = Realm.getDefaultInstance()
                val token = realm.loadValidUser()?.token ?: ""
                realm.close()

                if (token.isNotEmpty()) {
                    /*
                     * Monitor (Socket.IO)
                     */
                    if (socket == null) {
                        val socketOptions = IO.Options()
                        socketOptions.query = "token=$token"
                        socketOptions.reconnection = true
                        socketOptions.multiplex = true
                        // After 3 failed reconnection attempts 3000 ms apart, the client stops
                        // retrying, and a new StartWebSocket intent calls connect() again.
                        socketOptions.reconnectionAttempts = 3
                        socketOptions.reconnectionDelay = 3000
                        socketOptions.secure = true
                        socketOptions.callFactory = okHttpClientManager.getInstance()
                        socketOptions.webSocketFactory = okHttpClientManager.getInstance()
                        // Limiting transports to "websocket" skips HTTP long-polling. The same
                        // OkHttp client serves both the call and WebSocket factories.
                        socketOptions.transports = arrayOf("websocket")
                        socket = IO.socket(monitorAddress, socketOptions)
                        // The listener is registered only when the socket is created, so repeated
                        // start intents do not add duplicate handlers.
                        socket?.on("app:ws:send:req", sendRequestListener)
                    }
                    socket?.run {
                        if (!connected()) connect()
                    }
                }
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it, so the
        // socket stays closed until startWebSocket is called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The acknowledgement is emitted before parsing, so the server gets it even when the payload
     * is empty or fails to parse.
     */
    private val sendRequestListener = Emitter.Listener {
        // Return confirmation as soon as its received
        socket?.emit("app:ws:send:res", "Success: Command received")

        // Only the first event argument is read, and any others are ignored.
        if (it.isNotEmpty()) {
            val jsonObject = it[0]

            // Parse the request into a Monitor object
            val monitorRequest = jsonObject.parseMonitorRequest()

            // Forward to MonitorDataSender
            monitorRequest?.let { mr ->
                val dataMonitor = mapOf(
                    "userId" to mr.userId.toString(),
                    "type" to mr.type.toString(),
                    "NotifyWebSocket" to true.toString()
                )
                MonitorDataSender.send(applicationContext, dataMonitor, null)
            }
        }
    }

    /**
     * On O and later, the channel must exist before a notification is posted with its id. Builders
     * below O take no channel.
     */
    private fun showForegroundNotification() {
        applicationContext?.apply appContext@{
            NotificationChannels.ensureChannel(
                this,
                "com.garmevex.notifications.monitor"
            )

            val name = getString(R.string.default_service_running_background, getString(R.string.monitor_service))
            val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(
                    this,
                    "com.garmevex.notifications.monitor"
                )
            } else {
                NotificationCompat.Builder(this)
            }.apply {
                setSmallIcon(R.mipmap.status_bar_logo)
                setContentTitle(name)
                setContentText(getString(R.string.stop_monitor_service))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setColor(ContextCompat.getColor(this@appContext, R.color.colorAccentPrimary))
                }
            }
            // startForeground rejects id 0. Id 6 identifies this notification while the service
            // runs.
            startForeground(6, notificationBuilder.build())
        }
    }
}
