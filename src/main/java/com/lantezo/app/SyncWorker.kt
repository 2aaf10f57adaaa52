/*
 * Polls a server for pending events in the background, turns each one into a notification, and
 * reports the handled ids back to the server. Two scheduling entry points queue this worker with
 * WorkManager, and both require a network connection. doWork builds an HTTP client and delegates
 * to pollPendingEvents, which reads the session token and the last_notif_ts watermark from the
 * "app_prefs" shared preferences. The only state shared between runs is that pair of preference
 * values, and the watermark only ever moves forward.
 */
package com.lantezo.app

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Background worker that polls the server for pending events, shows notifications for them
 * and acknowledges them. Runs every 15 minutes or on demand via enqueueOneShot().
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        private const val TAG = "LiquidSyncWorker"
        private const val UNIQUE_PERIODIC = "lantezo_periodic_sync"

        fun schedulePeriodic(ctx: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an existing periodic schedule and its timing untouched, so calling this
            // repeatedly does not reset the 15-minute cycle.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        fun enqueueOneShot(ctx: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .setInitialDelay(3, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any one-shot still pending and restarts the 3-second delay, so a
            // burst of calls ends up as a single run.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork("lantezo_oneshot_sync", ExistingWorkPolicy.REPLACE, req)
        }

        /**
         * Fetches events newer than the stored "last_notif_ts" watermark, shows a notification
         * for each one, advances the watermark and acks the processed event ids.
         *
         * Returns false when no session token is stored or the request fails.
         */
        fun pollPendingEvents(ctx: Context, http: OkHttpClient): Boolean {
            val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // A missing token returns false, as does a blank one on the next line, and doWork
            // turns false into a retry.
            val token = prefs.getString("session_token", null) ?: return false
            if (token.isBlank()) return false

            // Defaults to five minutes ago when no watermark is stored yet
            val lastNotifTs = prefs.getLong("last_notif_ts", System.currentTimeMillis() - 5 * 60_000L)
            val url = "https://chat.sample-host.example/api/push/pending?since=$lastNotifTs"

            try {
                val req = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer $token")
                    .get()
                    .build()
                // use closes the response on every exit, including the early returns inside the
                // block.
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return false
                    val body = resp.body?.string() ?: return false
                    val json = JSONObject(body)
                    // A body without an "events" array counts as success, leaving the watermark
                    // unchanged and acking nothing.
                    val events = json.optJSONArray("events") ?: return true

                    val ackIds = JSONArray()
                    // Starting from the stored watermark keeps it from moving backwards: with 1000
                    // stored and events at 900 and 1500, maxTs ends at 1500.
                    var maxTs = lastNotifTs

                    for (i in 0 until events.length()) {
                        val ev = events.optJSONObject(i) ?: continue
                        val id = ev.optString("id")
                        val kind = ev.optString("kind", "msg")
                        val senderId = ev.optString("sender_id")
                        val senderName = ev.optString("sender_name", "LanteZo")
                        val callId = ev.optString("call_id")
                        val isVideo = ev.optInt("video", 0) == 1
                        // An event without "ts" takes the current time, which moves the watermark
                        // up to now.
                        val ts = ev.optLong("ts", System.currentTimeMillis())
                        if (ts > maxTs) maxTs = ts

                        val senderKey = if (senderId.isNotBlank()) "u:$senderId" else ""

                        // A missing "kind" defaults to "msg", and that value, like any
                        // unrecognised kind, falls through to the message notification.
                        when (kind) {
                            "call" -> NotificationHelper.showCallNotification(
                                ctx, senderName, isVideo, callId, senderKey
                            )
                            "announcement" -> NotificationHelper.showAnnouncementNotification(
                                ctx, senderName, "New announcement in LanteZo", "ann:$id"
                            )
                            "sync" -> { /* sync-invalidation only — no user-visible notification */ }
                            else -> NotificationHelper.showMessageNotification(
                                ctx, senderName, "New encrypted message", senderKey,
                                if (id.isNotBlank()) "ev:$id" else "", ts
                            )
                        }

                        // Events with a blank id are still shown but never acked, while "sync"
                        // events are acked even though nothing is shown.
                        if (id.isNotBlank()) ackIds.put(id)
                    }

                    // Persist watermark
                    if (maxTs > lastNotifTs) {
                        prefs.edit().putLong("last_notif_ts", maxTs).apply()
                    }

                    // Ack all processed events
                    if (ackIds.length() > 0) {
                        val ackBody = JSONObject().put("ids", ackIds).toString()
                            .toRequestBody("application/json".toMediaType())
                        val ackReq = Request.Builder()
                            .url("https://chat.sample-host.example/api/push/ack")
                            .addHeader("Authorization", "Bearer $token")
                            .post(ackBody)
                            .build()
                        // A failed ack is ignored, so the poll still returns true and the
                        // watermark stays advanced.
                        try { http.newCall(ackReq).execute().close() } catch (_: Exception) {}
                    }
                }
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Pending poll failed", e)
                return false
            }
        }
    }

    override fun doWork(): Result {
        // A new client is built on every run, with a 12-second connect timeout and a 15-second
        // read timeout that bound the wait on both calls.
        val http = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        // Every failure maps to retry, which lets WorkManager reschedule the run with its backoff
        // rather than waiting for the next periodic slot.
        return if (pollPendingEvents(applicationContext, http)) Result.success() else Result.retry()
    }
}
