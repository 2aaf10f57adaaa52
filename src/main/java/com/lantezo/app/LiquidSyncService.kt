/*
 * Keeps a foreground service holding a notify-mode WebSocket open while a session token is stored,
 * and turns its wake and notice events into local notifications. onStartCommand promotes the
 * service, checks the token and calls connectWebSocket. On a worker thread, connectWebSocket may
 * poll pending events, trades the bearer token for a ticket over HTTP, then opens the socket with
 * that ticket. Socket failures and closes all lead to scheduleReconnect, which backs off up to a
 * minute and re-arms the heartbeat on the main-thread handler. The shared isRunning flag gates
 * every reconnect, heartbeat and newly opened socket, so onDestroy or stop() clearing it ends the
 * loop.
 */
package com.lantezo.app

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class LiquidSyncService : Service() {

    /**
     * Client for the socket: a zero read timeout lets the socket sit idle indefinitely, while the
     * 25 s ping keeps it alive and detects dead connections.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Separate client with bounded timeouts for ticket requests and event polls, so a stalled HTTP
     * call fails instead of hanging.
     */
    private val pollHttp by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Runs heartbeat and reconnect callbacks on the main thread; removing its callbacks is how
     * pending heartbeats and reconnects are cancelled.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only in onOpen and cleared on failure, close and destroy; null means no live socket, so
     * a reconnect may start.
     */
    private var webSocket: WebSocket? = null
    /**
     * Delay before the next reconnect: 3 s at first, doubled after each schedule up to 60 s, and
     * reset to 3 s when a socket opens.
     */
    private var reconnectDelay = 3000L
    /**
     * True from the start of a connect attempt until it opens, fails or gives up, so only one
     * attempt runs at a time.
     */
    private var isConnecting = false

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        NotificationHelper.ensureChannels(this)
        // Registers periodic sync and the current push token each time the service is created.
        SyncWorker.schedulePeriodic(this)
        FCMService.syncCurrentToken(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isRunning = true
        val notif = buildForegroundNotification()
        // A failed promotion is only logged; the token check, connect and heartbeat below still
        // run.
        try {
            // On Q and later the data-sync foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(FOREGROUND_ID, notif)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Foreground promote skipped", e)
        }

        val token = getSharedPreferences("app_prefs", MODE_PRIVATE)
            .getString("session_token", null)

        // With no session there is nothing to sync, so the service stops and asks not to be
        // recreated.
        if (token.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated start commands reuse an open or opening socket instead of creating a second
        // one.
        if (webSocket == null && !isConnecting) {
            connectWebSocket()
        }

        // Removing first keeps a single heartbeat chain even when onStartCommand runs several
        // times; the first beat comes 15 s later.
        handler.removeCallbacks(heartbeatTask)
        handler.postDelayed(heartbeatTask, 15_000L)
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun buildForegroundNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Tapping the ongoing notification opens MainActivity, reusing it if it is already on top.
        val pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Silent, minimum-priority ongoing notification on the sync_service_v2 channel, whose
        // setup onCreate requests through NotificationHelper.ensureChannels.
        return NotificationCompat.Builder(this, "sync_service_v2")
            .setContentTitle("LanteZo")
            .setContentText("End-to-end encrypted notifications active")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(pi)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    private fun connectWebSocket() {
        // Guards against starting after destroy and against overlapping attempts.
        if (!isRunning || isConnecting) return
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("session_token", null)

        if (token.isNullOrBlank()) {
            stopSelf()
            return
        }

        // Set before the thread starts, so a second call made in the meantime returns early.
        isConnecting = true
        Thread {
            try {
                // While the app is in the background, missed events are fetched over HTTP before
                // the socket is reopened.
                if (!MainActivity.isInForeground()) {
                    SyncWorker.pollPendingEvents(applicationContext, pollHttp)
                }

                val ticketReq = Request.Builder()
                    .url("$BASE_URL/api/ws-ticket")
                    .addHeader("Authorization", "Bearer $token")
                    .post("".toRequestBody("application/json".toMediaType()))
                    .build()

                val resp = pollHttp.newCall(ticketReq).execute()
                // An auth rejection clears the stored token and stops the service; later token
                // checks then fail, so no retry follows.
                if (resp.code == 401 || resp.code == 403) {
                    resp.close()
                    prefs.edit().remove("session_token").apply()
                    isConnecting = false
                    stopSelf()
                    return@Thread
                }
                // Other HTTP errors are treated as transient and retried with backoff.
                if (!resp.isSuccessful) {
                    resp.close()
                    isConnecting = false
                    scheduleReconnect()
                    return@Thread
                }

                // A missing body parses as an empty object, which gives a blank ticket and a
                // retry.
                val body = resp.body?.string() ?: "{}"
                resp.close()
                val ticket = JSONObject(body).optString("ticket")
                if (ticket.isBlank()) {
                    isConnecting = false
                    scheduleReconnect()
                    return@Thread
                }

                // The ticket is URL-encoded because it goes into the query string, with
                // mode=notify sent alongside it.
                val wsUrl = "wss://app.messenger.example/api/ws" +
                    "?ticket=${URLEncoder.encode(ticket, "UTF-8")}" +
                    "&mode=notify"

                val wsReq = Request.Builder().url(wsUrl).build()
                // The socket is stored when it opens: a failure can come before newWebSocket
                // returns, and a socket that opens after onDestroy is dropped.
                client.newWebSocket(wsReq, object : WebSocketListener() {
                    override fun onOpen(ws: WebSocket, response: Response) {
                        if (!isRunning) { ws.cancel(); return }
                        webSocket = ws
                        // A successful open resets the backoff, so the next outage starts again at
                        // 3 s.
                        reconnectDelay = 3000L
                        isConnecting = false
                    }

                    override fun onMessage(ws: WebSocket, text: String) {
                        // Messages are handled directly on OkHttp's listener thread.
                        handleSocketEvent(text)
                    }

                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                        webSocket = null
                        isConnecting = false
                        scheduleReconnect()
                    }

                    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                        // Answering the server's close completes the handshake, so onClosed runs
                        // with the server's code.
                        ws.close(1000, null)
                    }

                    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                        webSocket = null
                        isConnecting = false
                        // Close codes 4001 and 4003 end the connection without a retry; any other
                        // close while running reconnects with backoff.
                        if (isRunning && code != 4001 && code != 4003) {
                            scheduleReconnect()
                        }
                    }
                })
            } catch (e: Exception) {
                // Network or JSON errors during the ticket step land here and are retried like an
                // HTTP failure.
                isConnecting = false
                scheduleReconnect()
            }
        }.start()
    }

    /**
     * Parses a socket frame and shows the matching notification; malformed JSON and unknown types
     * are silently ignored.
     */
    private fun handleSocketEvent(raw: String) {
        try {
            val msg = JSONObject(raw)
            val type = msg.optString("type")

            if (type == "wake") {
                val kind = msg.optString("kind", "msg")
                val from = msg.optString("from")
                val senderName = msg.optString("senderName", "LanteZo")
                val ts = msg.optLong("ts", System.currentTimeMillis())
                // Sender ids map to chat ids of the form u:<id>, so from "42" gives "u:42"; a
                // missing sender gives an empty chat id.
                val chatId = if (from.isNotBlank()) "u:$from" else ""

                // Nothing is shown while the app is visible and the event names no chat or targets
                // the chat already open.
                if (MainActivity.isInForeground() &&
                    (chatId.isBlank() || MainActivity.activeChatId == chatId)
                ) {
                    return
                }

                // Kind defaults to "msg", so any unrecognised kind becomes a message notification,
                // and "sync" shows nothing. For messages, ts 6000 and 8999 both divide to 2,
                // giving the shared tag ws:u:42:2.
                when (kind) {
                    "call" -> NotificationHelper.showCallNotification(
                        this,
                        senderName,
                        msg.optBoolean("video", false),
                        msg.optString("callId"),
                        chatId,
                    )
                    "announcement" -> NotificationHelper.showAnnouncementNotification(
                        this,
                        senderName,
                        "New announcement in LanteZo",
                        "ws:$ts",
                    )
                    "sync" -> { }
                    else -> NotificationHelper.showMessageNotification(
                        this,
                        senderName,
                        "New encrypted message",
                        chatId,
                        // Wakes for the same chat within 3 s share one tag
                        "ws:$chatId:${ts / 3000L}",
                        ts,
                    )
                }
            } else if (type == "notice") {
                // The tag is built from the notice id, so a repeated id reuses the same
                // notification tag.
                NotificationHelper.showAnnouncementNotification(
                    this,
                    "LanteZo",
                    msg.optString("body", "New announcement"),
                    "notice:${msg.optString("id")}",
                )
            }
        } catch (_: Exception) { }
    }

    /**
     * Repeats every 45 s on the main handler. Each run rechecks the token and, when the app is in
     * the background, polls pending events on a new thread so the network call stays off the main
     * thread.
     */
    private val heartbeatTask = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val token = getSharedPreferences("app_prefs", MODE_PRIVATE)
                .getString("session_token", null)
            if (token.isNullOrBlank()) {
                stopSelf()
                return
            }
            if (!MainActivity.isInForeground()) {
                Thread {
                    SyncWorker.pollPendingEvents(applicationContext, pollHttp)
                }.start()
            }
            // Reposting itself keeps the chain going; it ends only when isRunning is false, the
            // token is gone, or the handler's callbacks are removed.
            handler.postDelayed(this, 45_000L)
        }
    }

    /**
     * Called from socket and worker threads; the callbacks it posts run on the main thread.
     */
    private fun scheduleReconnect() {
        if (!isRunning) return
        // Clearing every callback drops any earlier pending reconnect and the old heartbeat chain,
        // so one of each remains after this call.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(heartbeatTask, 20_000L)
        handler.postDelayed({
            // Rechecked when it fires, because a socket may have opened or the service stopped
            // during the wait.
            if (isRunning && webSocket == null && !isConnecting) connectWebSocket()
        }, reconnectDelay)
        // Successive delays run 3, 6, 12, 24 and 48 s, then 60 s for every later attempt.
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(60_000L)
    }

    /**
     * When the task is swiped away with a session stored, a one-shot sync job is queued and an
     * idle-allowed alarm restarts this service about 1.5 s later.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val token = getSharedPreferences("app_prefs", MODE_PRIVATE)
            .getString("session_token", null)
        if (!token.isNullOrBlank()) {
            SyncWorker.enqueueOneShot(applicationContext)
            try {
                val restart = Intent(applicationContext, LiquidSyncService::class.java)
                val pendingRestart = PendingIntent.getService(
                    applicationContext, 1, restart,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                val am = getSystemService(ALARM_SERVICE) as AlarmManager
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1500,
                    pendingRestart,
                )
            } catch (_: Exception) { }
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Clearing the flag first makes a socket that opens later cancel itself and stops
        // scheduleReconnect and the heartbeat from re-arming.
        isRunning = false
        handler.removeCallbacksAndMessages(null)
        try { webSocket?.close(1000, "Service stopped") } catch (_: Exception) { }
        webSocket = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "LiquidSyncService"
        private const val BASE_URL = "https://app.messenger.example"
        private const val FOREGROUND_ID = 1001

        /**
         * Volatile because it is read on socket, worker and main threads and written by both the
         * service and stop().
         */
        @Volatile
        var isRunning = false

        /**
         * Starts the service only when a session exists; if the system refuses the foreground
         * start, a one-shot SyncWorker job runs instead.
         */
        fun start(ctx: Context) {
            val token = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getString("session_token", null)
            if (token.isNullOrBlank()) return

            SyncWorker.schedulePeriodic(ctx)
            val intent = Intent(ctx, LiquidSyncService::class.java)
            try {
                ctx.startForegroundService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Deferred start to WorkManager", e)
                SyncWorker.enqueueOneShot(ctx)
            }
        }

        fun stop(ctx: Context) {
            // Cleared before stopService, so running loops stop re-arming even before onDestroy
            // runs.
            isRunning = false
            try {
                ctx.stopService(Intent(ctx, LiquidSyncService::class.java))
            } catch (_: Exception) { }
        }
    }
}
