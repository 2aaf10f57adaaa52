/*
 * Handles Firebase Cloud Messaging for the app. A new token is cached under "fcm_token" in
 * "app_prefs" and registered with the push server, while syncCurrentToken fetches the current
 * token on demand and takes the same path. Incoming messages are routed by their type to call,
 * announcement, sync or chat-message handling. Token upload and the sync service both depend on
 * the "session_token" key that BootReceiver also reads.
 */
package com.lantezo.app

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class FCMService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply()
        uploadToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val d = message.data
        // The type falls back to "kind" and then to "message", so a payload with neither key ends
        // up in the chat-message branch.
        val type = d["type"] ?: d["kind"] ?: "message"
        val senderName = d["senderName"] ?: d["title"] ?: message.notification?.title ?: "LanteZo"
        val body = d["body"] ?: message.notification?.body ?: "New encrypted message"
        val chatId = d["chatId"] ?: ""
        val callId = d["callId"] ?: ""
        // Either flag form counts as video, but "isVideo" must be exactly "true" and "video"
        // exactly "1".
        val isVideo = d["isVideo"] == "true" || d["video"] == "1"
        // A missing or non-numeric "ts" is replaced by the arrival time.
        val ts = d["ts"]?.toLongOrNull() ?: System.currentTimeMillis()
        // The Firebase message id is preferred as the notification key. Without one, the key is
        // built from type, chat and timestamp, for example "message:c42:1234".
        val stableKey = message.messageId ?: "$type:$chatId:$ts"
        when (type) {
            "call" -> NotificationHelper.showCallNotification(
                applicationContext,
                senderName,
                isVideo,
                callId,
                chatId
            )
            "announcement" -> NotificationHelper.showAnnouncementNotification(
                applicationContext,
                senderName,
                body,
                stableKey
            )
            "sync" -> {
                // A sync message always enqueues a one-shot worker. The foreground service is also
                // started only when the app is in the background and a session exists.
                SyncWorker.enqueueOneShot(applicationContext)
                if (!MainActivity.isInForeground()) {
                    val tok = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .getString("session_token", null)
                    if (!tok.isNullOrBlank()) {
                        LiquidSyncService.start(applicationContext)
                    }
                }
            }
            else -> {
                // No notification while the app is in front and the message belongs to the open chat
                val inChat = MainActivity.isInForeground() &&
                    (chatId.isBlank() || MainActivity.activeChatId == chatId)
                // A blank chatId counts as the open chat whenever the app is in the foreground, so
                // such messages are suppressed then.
                if (!inChat) {
                    NotificationHelper.showMessageNotification(
                        applicationContext,
                        senderName,
                        body,
                        chatId,
                        stableKey,
                        ts
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "LanteZoFCM"

        fun syncCurrentToken(ctx: Context) {
            try {
                // Token retrieval is asynchronous. The listener stores and uploads only a
                // non-blank token, and exceptions thrown while registering the listener are
                // swallowed.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
                    if (!t.isNullOrBlank()) {
                        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                            .edit().putString("fcm_token", t).apply()
                        uploadToken(ctx, t)
                    }
                }
            } catch (e: Exception) {}
        }

        fun uploadToken(ctx: Context, fcmToken: String) {
            val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val session = prefs.getString("session_token", null)
            // Returns without uploading when no session exists or the token is shorter than 16
            // characters.
            if (session.isNullOrBlank() || fcmToken.length < 16) return
            // execute() blocks, so the request runs on a new background thread. Each call builds
            // its own client with 12-second connect and read timeouts.
            Thread {
                try {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(12, TimeUnit.SECONDS)
                        .readTimeout(12, TimeUnit.SECONDS)
                        .build()
                    val json = JSONObject()
                        .put("token", fcmToken)
                        .put("platform", "android")
                        .toString()
                    val req = Request.Builder()
                        .url("https://push-server.example/api/push/fcm")
                        .addHeader("Authorization", "Bearer $session")
                        .post(json.toRequestBody("application/json".toMediaType()))
                        .build()
                    // The response is closed without its status being checked, so only thrown
                    // exceptions are logged as failures.
                    client.newCall(req).execute().close()
                } catch (e: Exception) {
                    Log.w(TAG, "FCM token registration failed", e)
                }
            }.start()
        }
    }
}
