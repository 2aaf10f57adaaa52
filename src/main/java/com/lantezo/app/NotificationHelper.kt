/*
 * Builds and posts the app's Android notifications for chat messages, incoming calls and
 * announcements. Each public show method first builds a dedup key and asks shouldEmit whether that
 * key was recorded within the last 90 seconds. Only then does it call ensureChannels, build
 * PendingIntents to MainActivity or NotificationActionReceiver, and post under an id derived from
 * a string hash. Two SharedPreferences files hold the shared state: "notif_dedup" maps dedup keys
 * to the time they were recorded, and "notif_hist" holds each chat's last five messages as a JSON
 * array. clearChatHistory undoes the message path for one chat by deleting its history and
 * cancelling the id the message path computes for it.
 */
package com.lantezo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * LanteZo notification engine.
 *
 *  1. Per-chat message history (last 5 messages) is stored in SharedPreferences
 *  2. Deduplication keys are stored in SharedPreferences
 *  3. MessagingStyle groups per-chat messages
 *  4. Call notifications use fullScreenIntent so they show on locked screens
 *  5. Dedup window: 90 seconds
 */
object NotificationHelper {

    // ── Channel IDs ──
    const val CHANNEL_MESSAGES      = "lantezo_messages_v2"
    /**
     * A channel's sound, vibration and importance cannot be changed by re-creating it under the
     * same ID, so any change to those settings needs a new ID string here.
     */
    const val CHANNEL_CALLS         = "lantezo_calls_v2"
    const val CHANNEL_ANNOUNCEMENTS = "lantezo_announcements_v2"
    const val CHANNEL_SYNC          = "sync_service_v2"

    // ── Deduplication ──
    private const val PREFS_DEDUP = "notif_dedup"
    /**
     * A key recorded less than 90,000 ms ago blocks a post. Pruning in shouldEmit drops keys older
     * than twice this window, 180,000 ms.
     */
    private const val DEDUP_WINDOW_MS = 90_000L

    // ── RemoteInput key for inline reply ──
    const val KEY_TEXT_REPLY = "key_quick_reply"

    // ── Channel bootstrap ──
    fun ensureChannels(ctx: Context) {
        // If the service lookup yields null, no channels are created, and callers still go on to
        // post.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

        // CHANNEL_SYNC is registered here, but none of the show methods in this object posts to
        // it.
        val sync = NotificationChannel(CHANNEL_SYNC, "Background Connection",
            NotificationManager.IMPORTANCE_MIN).apply {
            description = "Keeps encrypted notifications active even when LanteZo is closed"
            setShowBadge(false); enableLights(false); enableVibration(false)
        }

        val msgSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val msg = NotificationChannel(CHANNEL_MESSAGES, "Encrypted Messages",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Instant message alerts"
            enableLights(true); lightColor = 0xFF8B5CF6.toInt()
            // The pattern alternates off and on durations in milliseconds: no delay, 160 on, 80
            // off, 160 on.
            enableVibration(true); vibrationPattern = longArrayOf(0, 160, 80, 160)
            setShowBadge(true)
            setSound(msgSound, android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            // With private visibility, a secure lock screen shows that a message arrived but hides
            // its content.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }

        val callSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val calls = NotificationChannel(CHANNEL_CALLS, "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Incoming voice & video calls"
            enableLights(true); lightColor = 0xFF10B981.toInt()
            // The pattern is no delay, then 700 ms on, 400 off, 700 on and 400 off.
            enableVibration(true); vibrationPattern = longArrayOf(0, 700, 400, 700, 400)
            // The system may ignore this Do Not Disturb bypass request unless the app has been
            // granted policy access.
            setBypassDnd(true)
            setSound(callSound, android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        val announcements = NotificationChannel(CHANNEL_ANNOUNCEMENTS, "System & Updates",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Important LanteZo announcements"
            enableVibration(true); setShowBadge(true)
        }

        // Re-creating channels with existing IDs only refreshes their name and description, so
        // each show method can call this before every post.
        nm.createNotificationChannels(listOf(sync, msg, calls, announcements))
    }

    // ── Thread-safe dedup check backed by SharedPreferences ──
    @Synchronized
    fun shouldEmit(ctx: Context, dedupKey: String): Boolean {
        // A blank key is always allowed and is never recorded.
        if (dedupKey.isBlank()) return true
        val prefs = ctx.getSharedPreferences(PREFS_DEDUP, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A stored value of 0 means the key was never seen. For example, a key seen at 100,000
        // with now at 150,000 gives 50,000, which is under 90,000, so the post is blocked. A
        // blocked attempt does not refresh the stored time, so the window runs from the last
        // allowed post.
        val seenAt = prefs.getLong(dedupKey, 0L)
        if (seenAt > 0 && now - seenAt < DEDUP_WINDOW_MS) return false
        // Prune stale keys when map is large
        val ed = prefs.edit()
        // Pruning only runs above 80 entries. The removals go into the same editor as the new put
        // and are applied together. @Synchronized serializes calls within this process.
        if (prefs.all.size > 80) {
            prefs.all.forEach { (k, v) -> if (v is Long && now - v > DEDUP_WINDOW_MS * 2) ed.remove(k) }
        }
        ed.putLong(dedupKey, now).apply()
        return true
    }

    // ── Initial avatar bitmap ──
    private fun initialBitmap(name: String): Bitmap {
        val size = 128
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val colors = intArrayOf(
            0xFF7C3AED.toInt(), 0xFF0D9488.toInt(), 0xFF2563EB.toInt(),
            0xFFDB2777.toInt(), 0xFFD97706.toInt()
        )
        // The colour comes from the name's hash, so a given name always gets the same one of the
        // five colours.
        val bg = colors[Math.abs(name.hashCode()) % colors.size]
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 52f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // The avatar letter is the first non-space character, uppercased. A blank name gets "L".
        val ch = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "L"
        // Ascent is negative and descent is positive, so subtracting half their sum centres the
        // glyph box on 64. For example, ascent -48 and descent 12 give y = 64 + 18 = 82.
        val y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(ch, size / 2f, y, textPaint)
        return bmp
    }

    // ────────────────────────────────────────────────────────────────────────
    //  MESSAGE NOTIFICATION
    // ────────────────────────────────────────────────────────────────────────
    fun showMessageNotification(
        ctx: Context, senderName: String, body: String,
        chatId: String, eventKey: String = "", ts: Long = System.currentTimeMillis()
    ) {
        // Guard: 90s dedup window
        val dedup = if (eventKey.isBlank()) "msg:$chatId:$ts" else eventKey
        // Without an eventKey, the key includes ts. With the default ts, two calls only match if
        // they pass the same timestamp.
        if (!shouldEmit(ctx, dedup)) return

        ensureChannels(ctx)

        val safeName = senderName.ifBlank { "LanteZo" }
        val safeBody = body.ifBlank { "New end-to-end encrypted message" }
        val key = chatId.ifBlank { "inbox" }
        // The id falls in 2000..9999 and is the same for every message in a chat. clearChatHistory
        // recomputes it with the same formula, so the two must be changed together.
        val notifId = (Math.abs(key.hashCode()) % 8000) + 2000

        // ── Per-chat history in SharedPreferences ──
        val histPrefs = ctx.getSharedPreferences("notif_hist", Context.MODE_PRIVATE)
        // Missing or unparseable stored history starts over as an empty array.
        val arr = try { JSONArray(histPrefs.getString(key, "[]")) } catch (_: Exception) { JSONArray() }
        arr.put(JSONObject().apply { put("text", safeBody); put("ts", ts); put("sender", safeName) })
        // Drops the oldest entries to keep five. A sixth message removes index 0.
        while (arr.length() > 5) arr.remove(0)
        histPrefs.edit().putString(key, arr.toString()).apply()

        // ── MessagingStyle ──
        val avatar = initialBitmap(safeName)
        // MessagingStyle requires a Person for the device user. Here it is named "You".
        val myself = Person.Builder().setName("You").build()
        val sender = Person.Builder().setName(safeName)
            .setIcon(IconCompat.createWithBitmap(avatar)).build()
        val style = NotificationCompat.MessagingStyle(myself)
        // Messages are added oldest first, in stored order, each under its stored sender.
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val name = m.optString("sender", safeName)
            // The new avatar is reused for the current sender. Other stored senders get their own
            // initial-letter icon.
            val from = if (name == safeName) sender else Person.Builder().setName(name)
                .setIcon(IconCompat.createWithBitmap(initialBitmap(name))).build()
            style.addMessage(m.optString("text"), m.optLong("ts", ts), from)
        }

        // ── Deep-link intents ──
        val tapIntent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the top of the
            // task, delivering the chatId to it as a new intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("chatId", key)
            putExtra("fromNotification", true)
        }
        // Using notifId as the request code keeps each chat's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same chat posts again.
        val tapPi = PendingIntent.getActivity(ctx, notifId, tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val markReadIntent = Intent(ctx, NotificationActionReceiver::class.java).apply {
            action = "com.lantezo.app.ACTION_MARK_READ"
            putExtra("chatId", key); putExtra("notifId", notifId)
        }
        // The +10000 and +20000 offsets move the request codes to 12000..19999 and 22000..29999,
        // away from the tap intent's codes.
        val markReadPi = PendingIntent.getBroadcast(ctx, notifId + 10000, markReadIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val replyIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = "com.lantezo.app.QUICK_REPLY"
            putExtra("chatId", key); putExtra("notifId", notifId)
        }
        // FLAG_MUTABLE lets the system add the RemoteInput reply text to this intent when the
        // Reply action fires.
        val replyPi = PendingIntent.getActivity(ctx, notifId + 20000, replyIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The typed text reaches MainActivity under KEY_TEXT_REPLY in the intent's RemoteInput
        // results.
        val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY).setLabel("Open & reply").build()
        val replyAction = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send, "Reply", replyPi)
            .addRemoteInput(remoteInput).build()

        // setNumber reports how many messages are in the stored history, from 1 to 5, not a total
        // unread count.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setLargeIcon(avatar)
            .setContentTitle(safeName)
            .setContentText(safeBody)
            .setStyle(style)
            .setColor(0xFF8B5CF6.toInt())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(tapPi)
            .addAction(replyAction)
            .addAction(android.R.drawable.ic_menu_view, "Mark Read", markReadPi)
            .setNumber(arr.length())
            .build()

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing the chat's id replaces its previous notification, so the style always shows the
        // rolling history.
        nm.notify(notifId, notif)
    }

    // ────────────────────────────────────────────────────────────────────────
    //  CALL NOTIFICATION
    // ────────────────────────────────────────────────────────────────────────
    fun showCallNotification(
        ctx: Context, callerName: String, isVideo: Boolean,
        callId: String, chatId: String
    ) {
        // The 15-second bucket means repeated invitations within a bucket are dropped. For
        // example, posts at 29,999 ms and 30,000 ms fall into buckets 1 and 2 and both show. A
        // blank callId falls back to the caller name.
        val dedup = "call:${if (callId.isBlank()) callerName else callId}:${System.currentTimeMillis() / 15000}"
        if (!shouldEmit(ctx, dedup)) return

        ensureChannels(ctx)

        val safeCaller = callerName.ifBlank { "Incoming Caller" }
        // The call id falls in 9000..9899. The Decline broadcast carries it in its extras, and the
        // +1 and +2 offsets separate the answer and decline request codes.
        val notifId = (Math.abs(callId.hashCode()) % 900) + 9000

        val answerIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("callId", callId); putExtra("chatId", chatId)
            putExtra("callAction", "answer")
        }
        // This one PendingIntent serves as the full-screen intent, the tap target and the Answer
        // button.
        val answerPi = PendingIntent.getActivity(ctx, notifId + 1, answerIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val declineIntent = Intent(ctx, NotificationActionReceiver::class.java).apply {
            action = "com.lantezo.app.ACTION_DECLINE_CALL"
            putExtra("notifId", notifId); putExtra("callId", callId)
        }
        val declinePi = PendingIntent.getBroadcast(ctx, notifId + 2, declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // setOngoing stops the user swiping the call away, setAutoCancel removes it once tapped,
        // and setTimeoutAfter clears it after 35 s.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_CALLS)
            .setSmallIcon(if (isVideo) android.R.drawable.presence_video_online
            else android.R.drawable.sym_call_incoming)
            .setLargeIcon(initialBitmap(safeCaller))
            .setContentTitle(safeCaller)
            .setContentText(if (isVideo) "Incoming encrypted video call" else "Incoming encrypted voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(true)
            .setColor(0xFF10B981.toInt())
            .setTimeoutAfter(35_000) // auto-dismiss if not answered in 35s
            .setFullScreenIntent(answerPi, true)
            .setContentIntent(answerPi)
            .addAction(android.R.drawable.sym_call_missed, "Decline", declinePi)
            .addAction(android.R.drawable.sym_action_call, "Answer", answerPi)
            .build()

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(notifId, notif)
    }

    // ────────────────────────────────────────────────────────────────────────
    //  SYSTEM / ANNOUNCEMENT NOTIFICATION
    // ────────────────────────────────────────────────────────────────────────
    fun showAnnouncementNotification(ctx: Context, title: String, body: String, key: String = "") {
        // Without a caller key, the key combines title, body hash and a 30-second bucket, so an
        // identical announcement repeated within that bucket is dropped.
        val dedup = if (key.isBlank()) "ann:$title:${body.hashCode()}:${System.currentTimeMillis() / 30000}" else key
        if (!shouldEmit(ctx, dedup)) return
        ensureChannels(ctx)

        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every announcement shares request code 8801. That works here because the intent carries
        // no extras.
        val openPi = PendingIntent.getActivity(ctx, 8801, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notif = NotificationCompat.Builder(ctx, CHANNEL_ANNOUNCEMENTS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title.ifBlank { "LanteZo" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(0xFF8B5CF6.toInt())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(openPi).build()

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id falls in 8800..8899 and depends only on the body, so an announcement replaces an
        // earlier one with the same body text.
        nm.notify(8800 + (Math.abs(body.hashCode()) % 100), notif)
    }

    // ── Clear a single chat's history + system notification ──
    fun clearChatHistory(ctx: Context, chatId: String) {
        // A blank id returns at once. History stored under the "inbox" fallback is only cleared
        // when "inbox" is passed explicitly.
        if (chatId.isBlank()) return
        ctx.getSharedPreferences("notif_hist", Context.MODE_PRIVATE)
            .edit().remove(chatId).apply()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This must match the message-path formula so that it cancels the chat's notification.
        val notifId = (Math.abs(chatId.hashCode()) % 8000) + 2000
        nm.cancel(notifId)
    }
}
