/*
 * Tests the background side through the app's own classes: push messages, LiquidSyncService,
 * SyncWorker, the boot receiver and notification action broadcasts, with FakeHosts answering every
 * server call. setUp gives each test a test WorkManager and resets the static state that earlier
 * tests may have changed. Push tests call FCMService.onMessageReceived directly, and socket tests
 * play the server end through MockWebServer's WebSocket upgrade. Timing tests advance the paused
 * main looper to fire retries and heartbeats, after short real sleeps that let the app's threads
 * schedule them.
 */
package com.lantezo.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Push, live sync, background sync, boot and notification actions, through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val hosts = FakeHosts().start()

    @Before
    fun setUp() {
        // A test WorkManager, so that unique work can be queried without a real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Companion state survives between tests in the same process, so it is reset before each
        // one.
        MainActivity.activeChatId = null
        LiquidSyncService.isRunning = false
    }

    @After
    fun tearDown() = hosts.close()

    /**
     * Stores the session token that the app's code treats as being signed in.
     */
    private fun signIn() = prefs.edit().putString("session_token", "s3ss10n").commit()

    /**
     * Builds a RemoteMessage from string pairs and hands it to a freshly created FCMService.
     */
    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        Robolectric.buildService(FCMService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    private fun posted(channel: String) = shadowOf(nm).allNotifications.filter { it.channelId == channel }

    /**
     * True when any work is queued under the unique name lantezo_oneshot_sync.
     */
    private fun oneShotQueued() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("lantezo_oneshot_sync").get().isNotEmpty()

    @Test
    fun pushMessagesPostTheirNotifications() {
        // Three pushes to one chat, with google.message_id m2 sent twice: the duplicate is
        // dropped, so the single notification's MessagingStyle holds two lines, each with its own
        // sender.
        push("type" to "message", "chatId" to "g:1", "senderName" to "Ana", "body" to "hi", "google.message_id" to "m1")
        repeat(2) { // the second is a duplicate
            push("type" to "message", "chatId" to "g:1", "senderName" to "Ben", "body" to "again", "google.message_id" to "m2")
        }
        val message = posted(NotificationHelper.CHANNEL_MESSAGES).single()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(message)!!
        assertEquals(listOf("hi", "again"), style.messages.map { it.text.toString() })
        assertEquals(listOf("Ana", "Ben"), style.messages.map { it.person!!.name.toString() })

        // A call push must carry a full-screen intent, and an announcement goes to its own
        // channel.
        push("type" to "call", "callId" to "c1", "chatId" to "u:7", "senderName" to "Ana")
        assertNotNull(posted(NotificationHelper.CHANNEL_CALLS).single().fullScreenIntent)
        push("type" to "announcement", "title" to "News", "body" to "Update")
        assertEquals(1, posted(NotificationHelper.CHANNEL_ANNOUNCEMENTS).size)
    }

    @Test
    fun syncPushQueuesWorkAndStartsTheServiceInTheBackground() {
        signIn()
        // With a session, a sync push both queues one-shot work and starts the service while no
        // activity is in front.
        push("type" to "sync")
        assertTrue(oneShotQueued())
        assertEquals(LiquidSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun noNotificationForTheOpenChat() {
        // The page marks chat u:7 as open through the bridge; a message push for that chat must
        // post nothing. The activity is paused only after the push.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        (shadowOf(activity.get().webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as MainActivity.PageBridge)
            .setActiveChat("u:7")
        push("type" to "message", "chatId" to "u:7", "body" to "hi")
        activity.pause()
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun pushTokenIsStoredAndUploadedWithTheSession() {
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        // A token that arrives before sign-in is kept in prefs but not uploaded; the 1.5 s poll
        // confirms that no request was sent.
        service.onNewToken("early-token-0123456789")
        assertEquals("early-token-0123456789", prefs.getString("fcm_token", null))
        assertNull(hosts.requests.poll(1500, TimeUnit.MILLISECONDS))

        signIn()
        // Once signed in, a new token is POSTed with the Bearer session and the platform android.
        hosts.routes["POST /api/push/fcm"] = MockResponse()
        service.onNewToken("fcm-token-0123456789")
        val upload = hosts.take()
        assertEquals("Bearer s3ss10n", upload.getHeader("Authorization"))
        val body = JSONObject(upload.body.readUtf8())
        assertEquals("fcm-token-0123456789", body.getString("token"))
        assertEquals("android", body.getString("platform"))
    }

    /** The server's end of the socket, which answers the app's close. */
    open class ServerSocket : WebSocketListener() {
        /**
         * Answers the app's close with 1000, so the socket ends cleanly from both sides.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    /** Starts the sync service; the server answers the ticket and then plays [socket]. */
    private fun startSync(socket: WebSocketListener?, ticketCode: Int = 200, ticketDelaySeconds: Long = 0): LiquidSyncService {
        // The ticket reply can be given a failing status or a delay; its value contains a space
        // that must come back intact as the ticket query parameter.
        hosts.routes["POST /api/ws-ticket"] = MockResponse().setResponseCode(ticketCode).setBody("""{"ticket":"t 1"}""")
            .setHeadersDelay(ticketDelaySeconds, TimeUnit.SECONDS)
        // Without a socket listener, GET /api/ws has no route and gets a 404.
        if (socket != null) hosts.routes["GET /api/ws"] = MockResponse().withWebSocketUpgrade(socket)
        // create then startCommand run the service's startup the way the system would.
        return Robolectric.buildService(LiquidSyncService::class.java).create().startCommand(0, 1).get()
    }

    /**
     * Skips requests until one has the given path; it fails if nothing arrives within take's 10
     * seconds.
     */
    private fun takePath(path: String) = generateSequence { hosts.take() }.first { it.requestUrl!!.encodedPath == path }

    @Test
    fun liveSyncTurnsSocketEventsIntoNotifications() {
        signIn()
        // The server sends a message wake, a video call wake and a notice; together with the
        // service's own foreground notification, that makes four.
        val service = startSync(object : ServerSocket() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"type":"wake","kind":"msg","from":"7","senderName":"Ana","ts":1000}""")
                webSocket.send("""{"type":"wake","kind":"call","from":"7","callId":"c9","video":true}""")
                webSocket.send("""{"type":"notice","id":"n1","body":"Maintenance"}""")
            }
        })
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        // The ticket request carries the session, and the socket URL carries the ticket and the
        // notify mode.
        assertEquals("Bearer s3ss10n", takePath("/api/ws-ticket").getHeader("Authorization"))
        val socket = takePath("/api/ws").requestUrl!!
        assertEquals("t 1", socket.queryParameter("ticket"))
        assertEquals("notify", socket.queryParameter("mode"))
        waitFor { shadowOf(nm).allNotifications.size == 4 }
        for (channel in listOf(NotificationHelper.CHANNEL_MESSAGES, NotificationHelper.CHANNEL_CALLS,
            NotificationHelper.CHANNEL_ANNOUNCEMENTS)) assertEquals(1, posted(channel).size)
        service.onDestroy()
    }

    @Test
    fun failedTicketIsRetriedWithADoublingBackoff() {
        signIn()
        val service = startSync(null, ticketCode = 500)
        // Tickets always answer 500. Each round takes the failed request, lets the app schedule
        // its retry, advances the looper to 100 ms short of the delay and checks that no request
        // came, then advances the last 100 ms; the delays are expected to be 3 s and then 6 s.
        for (delay in listOf(3000L, 6000L)) {
            takePath("/api/ws-ticket")
            Thread.sleep(300) // the failed attempt schedules its retry
            ShadowLooper.idleMainLooper(delay - 100, TimeUnit.MILLISECONDS)
            assertNull(hosts.requests.poll(700, TimeUnit.MILLISECONDS))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        takePath("/api/ws-ticket")
        service.onDestroy()
    }

    @Test
    fun socketFailingAtOnceIsStillReconnected() {
        signIn()
        hosts.routes["POST /api/ws-ticket"] = MockResponse().setBody("""{"ticket":"t 1"}""")
        val controller = Robolectric.buildService(LiquidSyncService::class.java).create()
        // A client that can run no call fails the socket inside newWebSocket, before it returns.
        val client = LiquidSyncService::class.java.getDeclaredField("client\$delegate")
            .apply { isAccessible = true }.get(controller.get()) as Lazy<*>
        (client.value as OkHttpClient).dispatcher.executorService.shutdown()
        // The client's executor is shut down before startCommand, so the first socket fails inside
        // newWebSocket; a second ticket request after 3 s of looper time shows that a retry was
        // still scheduled.
        controller.startCommand(0, 1)
        takePath("/api/ws-ticket")
        Thread.sleep(300) // the failed socket schedules its retry
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        takePath("/api/ws-ticket")
        controller.get().onDestroy()
    }

    @Test
    fun serviceDestroyedDuringTheTicketKeepsNoSocket() {
        signIn()
        val dropped = CountDownLatch(1)
        // The ticket reply is delayed 1 s and the service is destroyed meanwhile; the server must
        // then see the socket fail, and its wake must post no notification.
        val service = startSync(object : ServerSocket() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"type":"wake","kind":"msg","from":"7","ts":1000}""")
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped.countDown()
        }, ticketDelaySeconds = 1)
        service.onDestroy()
        assertTrue("the app drops the socket", dropped.await(10, TimeUnit.SECONDS))
        assertTrue(posted(NotificationHelper.CHANNEL_MESSAGES).isEmpty())
    }

    @Test
    fun heartbeatPollsInTheBackgroundAndStopsWithoutASession() {
        signIn()
        // Once the socket opens, 15 s of looper time must bring a poll of /api/push/pending; after
        // the session is removed, the next 45 s must end with the service stopping itself.
        val service = startSync(ServerSocket())
        takePath("/api/ws")
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        takePath("/api/push/pending")
        prefs.edit().remove("session_token").commit()
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.onDestroy()
    }

    @Test
    fun rejectedSessionIsDroppedAndStopsTheService() {
        signIn()
        // A 401 on the ticket must clear the stored session and make the service stop itself.
        val service = startSync(null, ticketCode = 401)
        waitFor { shadowOf(service).isStoppedBySelf }
        assertNull(prefs.getString("session_token", null))
    }

    @Test
    fun closeWith4001IsNotRetried() {
        signIn()
        val closed = CountDownLatch(1)
        // The server closes with 4001; after the app answers the close, 10 s of looper time must
        // bring no new ticket request.
        val service = startSync(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.close(4001, "auth") }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
        })
        takePath("/api/ws-ticket")
        assertTrue("the app answers the close", closed.await(10, TimeUnit.SECONDS))
        Thread.sleep(300)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // Drains requests one second at a time until none is left, looking for any ticket request.
        assertNull(generateSequence { hosts.requests.poll(1, TimeUnit.SECONDS) }
            .firstOrNull { it.requestUrl!!.encodedPath == "/api/ws-ticket" })
        service.onDestroy()
    }

    @Test
    fun swipedAwayTaskQueuesWorkAndSetsTheRestartAlarm() {
        signIn()
        // onTaskRemoved on a service that was never created must queue one-shot work and set an
        // alarm that restarts LiquidSyncService.
        Robolectric.buildService(LiquidSyncService::class.java).get().onTaskRemoved(null)
        assertTrue(oneShotQueued())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(LiquidSyncService::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun backgroundSyncShowsPendingEventsAndAcksThem() {
        signIn()
        // Six events: message e1 from sender 7, call e2, announcement e3, sync e4, and two
        // messages without id from sender 8. The expected result is four notifications (two
        // message notifications plus the call and the announcement), since the sync event posts
        // none.
        hosts.routes["GET /api/push/pending"] = MockResponse().setBody("""{"events":[
            {"id":"e1","kind":"msg","sender_id":"7","sender_name":"Ana","ts":5000},
            {"id":"e2","kind":"call","sender_id":"7","call_id":"c1","ts":7000},
            {"id":"e3","kind":"announcement","ts":6000},
            {"id":"e4","kind":"sync","ts":4000},
            {"kind":"msg","sender_id":"8","sender_name":"Ben","ts":5100},
            {"kind":"msg","sender_id":"8","sender_name":"Ben","ts":5200}]}""")
        hosts.routes["POST /api/push/ack"] = MockResponse()
        // The stored mark is what the worker must send as since.
        prefs.edit().putLong("last_notif_ts", 1000).commit()
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals("1000", hosts.take().requestUrl!!.queryParameter("since"))
        assertEquals(4, shadowOf(nm).allNotifications.size)
        // Messages are grouped by sender: sender 7 has one and sender 8 has two, so the counts are
        // 1 and 2.
        assertEquals(listOf(1, 2), posted(NotificationHelper.CHANNEL_MESSAGES).map { it.number }.sorted())
        // The newest ts of all events, 7000 from the call, becomes the new mark even though the
        // call is not last in the list.
        assertEquals(7000, prefs.getLong("last_notif_ts", 0))
        val ack = hosts.take()
        assertEquals("/api/push/ack", ack.requestUrl!!.encodedPath)
        // Only events that have an id are acked, in list order and including the sync event.
        assertEquals("""{"ids":["e1","e2","e3","e4"]}""", ack.body.readUtf8())
    }

    @Test
    fun backgroundSyncRetriesWithoutSessionOrOnAFailingPoll() {
        // With no session the worker must return retry, and with a session a 500 from the poll
        // must also give retry.
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        signIn()
        hosts.routes["GET /api/push/pending"] = MockResponse().setResponseCode(500)
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
    }

    @Test
    fun bootStartsTheServiceOnlyWhenSignedIn() {
        // The boot broadcast goes to the app's own package; with no session nothing may start, and
        // after signIn the service must.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(app).nextStartedService)
        signIn()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(LiquidSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun markReadClearsTheChatAndAcks() {
        signIn()
        hosts.routes["POST /api/push/ack"] = MockResponse()
        // Mark Read on a message notification must ack with the session, remove the notification
        // and drop the chat's entry from notif_hist.
        NotificationHelper.showMessageNotification(app, "Ana", "hi", "u:7", "m1")
        val notification = posted(NotificationHelper.CHANNEL_MESSAGES).single()
        app.sendBroadcast(notification.actionIntent("Mark Read"))
        ShadowLooper.idleMainLooper()
        assertEquals("Bearer s3ss10n", hosts.take().getHeader("Authorization"))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertFalse(app.getSharedPreferences("notif_hist", Context.MODE_PRIVATE).contains("u:7"))
    }

    @Test
    fun declineCancelsTheCall() {
        // Decline must remove the call notification.
        NotificationHelper.showCallNotification(app, "Ana", false, "c1", "u:7")
        app.sendBroadcast(posted(NotificationHelper.CHANNEL_CALLS).single().actionIntent("Decline"))
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
