/*
 * Handles notification action broadcasts: each action cancels the notification named by the
 * notifId extra. Mark-read also clears that chat's stored notification history and posts an
 * acknowledgement to the server with the session token. The network call runs on a new thread, and
 * goAsync keeps the broadcast alive until the request finishes or fails.
 */
package com.lantezo.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NotificationActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_MARK_READ = "com.lantezo.app.ACTION_MARK_READ"
        const val ACTION_DECLINE_CALL = "com.lantezo.app.ACTION_DECLINE_CALL"
    }

    private val client by lazy { OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build() }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        val notifId = intent.getIntExtra("notifId", -1)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An id of -1 means the extra is missing; only positive ids are cancelled.
        if (notifId > 0) nm.cancel(notifId)

        if (action == ACTION_MARK_READ) {
            val chatId = intent.getStringExtra("chatId") ?: ""
            if (chatId.isNotBlank()) {
                NotificationHelper.clearChatHistory(context, chatId)
            }

            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // Without a stored token the acknowledgement is skipped, but the local history
            // clearing has already happened.
            val token = prefs.getString("session_token", null) ?: return

            // goAsync lets onReceive return while the thread works; the finally block releases it
            // after success or failure.
            val pendingResult = goAsync()
            Thread {
                try {
                    val req = Request.Builder()
                        .url("https://app.messenger.example/api/push/ack")
                        .addHeader("Authorization", "Bearer $token")
                        .post("{}".toRequestBody("application/json".toMediaType()))
                        .build()
                    client.newCall(req).execute().close()
                } catch (_: Exception) {
                } finally {
                    pendingResult.finish()
                }
            }.start()
        }
    }
}
