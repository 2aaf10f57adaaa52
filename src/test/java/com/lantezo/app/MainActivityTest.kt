/*
 * Drives MainActivity through its page bridge, popup window, download listener and notification
 * intents, then reads back what reached the page, the prefs, the media store and the fake hosts.
 * Every test gets a freshly set-up activity whose onPageFinished has already been called by hand,
 * so events go straight to evaluateJavascript instead of the hold queue. event parses the last
 * script the page was given back into JSON. tearDown pauses and destroys the activity and then
 * shuts down the fake hosts.
 */
package com.lantezo.app

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.app.RemoteInput
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.TimeUnit

/** The page bridge, popups and notification intents, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * Started before the activity is built, so all app traffic from setup on goes to the fake
     * hosts.
     */
    private val hosts = FakeHosts().start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The shadow WebView loads no page, so onPageFinished is called here by hand; after this,
     * sendToPage evaluates at once.
     */
    private val page = shadowOf(activity.webView).apply { webViewClient.onPageFinished(activity.webView, MainActivity.APP_URL) }
    /**
     * The PageBridge instance that the page would reach as window.LanteZoNative.
     */
    private val bridge = page.getJavascriptInterface(MainActivity.BRIDGE_NAME) as MainActivity.PageBridge

    @After
    fun tearDown() {
        controller.pause().destroy()
        hosts.close()
    }

    /** The last event that the app handed to the page. */
    private fun event(of: ShadowWebView = page) = JSONObject(of.lastEvaluatedJavascript.substringAfterLast("onLanteZoNative(").dropLast(1))

    /**
     * Collects every WebView under a view, depth first; used to find the sign-in WebView inside
     * the dialog.
     */
    private fun View.webViews(): List<WebView> = if (this is WebView) listOf(this)
        else (0 until ((this as? ViewGroup)?.childCount ?: 0)).flatMap { (this as ViewGroup).getChildAt(it).webViews() }

    /**
     * Starting sign-in posts the dialog, so the main looper is idled before the newest dialog's
     * root view is returned.
     */
    private fun signInDialog(): View {
        bridge.startGoogleSignIn("chat")
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun signInByRedirectStoresTheSessionOrHandsOnTheError() {
        // The sign-in dialog holds exactly one WebView, and it has loaded the OAuth start URL.
        val oauth = signInDialog().webViews().single()
        val start = Uri.parse(shadowOf(oauth).lastLoadedUrl)
        assertTrue(start.toString().startsWith(NativeMediaAuthHelper.DEFAULT_MOBILE_OAUTH_START + "?"))
        assertEquals("chat", start.getQueryParameter("app"))
        // Only the nonce's length is checked, because its value changes on every run.
        assertEquals(28, start.getQueryParameter("nonce")!!.length)
        // The client takes over the app-scheme redirect by returning true; its error becomes an
        // authError event, and no session is stored.
        assertTrue(shadowOf(oauth).webViewClient.shouldOverrideUrlLoading(oauth, "lantezo://auth?error=denied"))
        assertEquals("denied", event().getString("message"))
        assertFalse(event().getBoolean("cancelled"))
        assertNull(prefs.getString("session_token", null))

        // A second sign-in whose redirect carries a token stores it, starts sync and passes the
        // whole payload to the page, userId included.
        val again = signInDialog().webViews().single()
        shadowOf(again).webViewClient.shouldOverrideUrlLoading(again, "lantezo://auth?token=tok1&userId=u1")
        assertEquals("tok1", prefs.getString("session_token", null))
        assertEquals(LiquidSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("oauthPayload", event().getString("type"))
        assertEquals("u1", event().getJSONObject("payload").getString("userId"))
    }

    @Test
    fun signInByPollingStoresTheSessionOrHandsOnTheError() {
        // Here the result comes from the poll endpoint rather than a redirect; the poll runs in
        // the background, so waitFor idles the looper until the token lands.
        hosts.routes["GET /api/auth/google/poll"] = MockResponse().setBody("""{"ready":true,"ok":true,"token":"tok2"}""")
        signInDialog()
        waitFor { prefs.getString("session_token", null) == "tok2" }
        assertEquals("tok2", event().getJSONObject("payload").getString("token"))

        // A poll that is ready but failed reports its error text as the message.
        hosts.routes["GET /api/auth/google/poll"] = MockResponse().setBody("""{"ready":true,"ok":false,"error":"expired"}""")
        signInDialog()
        waitFor { event().optString("message") == "expired" }
    }

    @Test
    fun browserSignInPollsOnReturnToTheApp() {
        val started = System.currentTimeMillis() // the poll loop's first poll waits 1.2 s from here
        // Finds the dialog's Use Browser button by its text and clicks it, which must open the
        // start URL in an ACTION_VIEW intent.
        val browser = ArrayList<View>().also { signInDialog().findViewsWithText(it, "Use Browser", View.FIND_VIEWS_WITH_TEXT) }
        browser.single().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith(NativeMediaAuthHelper.DEFAULT_MOBILE_OAUTH_START))

        hosts.routes["GET /api/auth/google/poll"] = MockResponse().setBody("""{"ready":true,"ok":true,"token":"tok3"}""")
        // pause then resume runs onResume, which polls once for the pending browser sign-in.
        controller.pause().resume()
        // The request has to arrive less than 1.1 s after the dialog opened, before the 1.2 s poll
        // loop could send one, so it can only come from the poll in onResume.
        assertNotNull(hosts.requests.poll(1100 - (System.currentTimeMillis() - started), TimeUnit.MILLISECONDS))
        waitFor { prefs.getString("session_token", null) == "tok3" }
    }

    /**
     * Sends the bytes as the page would, in two chunks: the first carries a data: URL prefix and
     * the second is plain base64.
     */
    private fun transfer(name: String, mime: String, bytes: ByteArray, share: Boolean) {
        val id = bridge.beginTransfer(name, mime)
        val half = 6 // a multiple of 3 keeps each chunk's base64 whole
        bridge.appendTransferChunk(id, "data:$mime;base64," + Base64.encodeToString(bytes.copyOf(half), Base64.NO_WRAP))
        bridge.appendTransferChunk(id, Base64.encodeToString(bytes.copyOfRange(half, bytes.size), Base64.NO_WRAP))
        bridge.finishTransfer(id, share)
    }

    /** What the media store holds under [name] in [collection]. */
    private fun saved(collection: Uri, name: String): ByteArray {
        // Finds the row by display name and reads its content; if no row matches, getLong fails
        // and the test with it.
        val id = activity.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(name), null)!!.use { it.moveToFirst(); it.getLong(0) }
        return activity.contentResolver.openInputStream(ContentUris.withAppendedId(collection, id))!!.use { it.readBytes() }
    }

    @Test
    fun transfersAreSavedByTypeOrShared() {
        val bytes = "0123456789abcdef".toByteArray()
        // An image goes to the Images collection, and the toast names its folder Gallery.
        transfer("pic.png", "image/png", bytes, share = false)
        assertArrayEquals(bytes, saved(MediaStore.Images.Media.getContentUri("external_primary"), "pic.png"))
        ShadowLooper.idleMainLooper()
        assertEquals("Saved to Gallery: pic.png", ShadowToast.getTextOfLatestToast())

        // Other types, here a PDF, go to the Downloads collection.
        transfer("notes.pdf", "application/pdf", bytes, share = false)
        assertArrayEquals(bytes, saved(MediaStore.Downloads.getContentUri("external_primary"), "notes.pdf"))

        // Sharing copies the bytes to shared_out in the cache directory and opens a chooser whose
        // stream is a URI from the app's FileProvider.
        transfer("clip.mp4", "video/mp4", bytes, share = true)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.lantezo.app.fileprovider", stream.authority)
        assertArrayEquals(bytes, File(app.cacheDir, "shared_out/clip.mp4").readBytes())
    }

    @Test
    fun pageDownloadCarriesCookiesAgentAndSession() {
        // The download listener is fired by hand with a user agent and a Content-Disposition; the
        // request must carry the cookie, the agent and the session, and the saved file must hold
        // the body.
        prefs.edit().putString("session_token", "s3ss10n").commit()
        val url = "https://app.messenger.example/files/report.pdf"
        CookieManager.getInstance().setCookie(url, "sid=abc")
        hosts.routes["GET /files/report.pdf"] = MockResponse().setBody(Buffer().writeUtf8("%PDF-1.4"))
        page.downloadListener.onDownloadStart(url, "TestAgent/1", "attachment; filename=report.pdf", "application/pdf", 8)
        val request = hosts.take()
        assertTrue(request.getHeader("Cookie")!!.contains("sid=abc"))
        assertEquals("TestAgent/1", request.getHeader("User-Agent"))
        assertEquals("Bearer s3ss10n", request.getHeader("Authorization"))
        // Saving runs on the download thread, so the test waits for the toast before reading the
        // media store.
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved to Downloads: report.pdf" }
        assertEquals("%PDF-1.4", String(saved(MediaStore.Downloads.getContentUri("external_primary"), "report.pdf")))
    }

    @Test
    fun signOutDropsTheSessionAndStopsSync() {
        // Setting a token and then an empty one checks both branches of storeSession: the token is
        // removed and a stop of LiquidSyncService is recorded.
        bridge.setSessionToken("s3ss10n")
        assertEquals("s3ss10n", prefs.getString("session_token", null))
        bridge.setSessionToken("")
        assertNull(prefs.getString("session_token", null))
        assertEquals(LiquidSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * The minimal main-frame GET that the popup client needs in order to decide on a URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageWindowsOpenInAPopupThatKeepsSignInAndOwnPages() {
        // A transport from the main WebView and a message bound to the main looper play WebView's
        // part in opening a window.
        val transport = activity.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(page.webChromeClient.onCreateWindow(activity.webView, false, true, message))
        val popup = shadowOf(transport.webView)
        assertTrue(activity.popupDialog!!.isShowing)
        val client = popup.webViewClient as PopupWebViewClient
        // Google sign-in and the app's own host stay in the popup (false); any other host is
        // handed to an outside ACTION_VIEW (true).
        assertFalse(client.shouldOverrideUrlLoading(transport.webView, request("https://accounts.google.com/signin")))
        assertFalse(client.shouldOverrideUrlLoading(transport.webView, request("https://app.messenger.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(transport.webView, request("https://notgoogle.com/")))
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://notgoogle.com/", outside.dataString)

        val dialog = activity.popupDialog!!
        (popup.webChromeClient as PopupWebChromeClient).onCloseWindow(transport.webView)
        assertNull(activity.popupDialog)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun notificationIntentsReachThePage() {
        NotificationHelper.showMessageNotification(app, "Ana", "hi", "u:7", "m1")
        NotificationHelper.showCallNotification(app, "Ana", true, "c1", "u:7")
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // sortedBy puts false before true, so the notification on the message channel comes first
        // and the call second.
        val (message, call) = shadowOf(nm).allNotifications.sortedBy { it.channelId != NotificationHelper.CHANNEL_MESSAGES }

        // A cold start from tapping the message: the event must wait for onPageFinished and then
        // arrive as openChat.
        val cold = Robolectric.buildActivity(MainActivity::class.java, shadowOf(message.contentIntent).savedIntent).setup()
        val coldPage = shadowOf(cold.get().webView)
        // Before load nothing has been evaluated; the event is still waiting in heldEvents.
        assertNull(coldPage.lastEvaluatedJavascript)
        coldPage.webViewClient.onPageFinished(cold.get().webView, MainActivity.APP_URL)
        assertEquals("openChat", event(coldPage).getString("type"))
        assertEquals("u:7", event(coldPage).getString("chatId"))
        cold.pause().destroy()

        // The call's Answer action, delivered to the running activity, becomes an answerCall event
        // with the call id.
        controller.newIntent(call.actionIntent("Answer"))
        assertEquals("answerCall", event().getString("type"))
        assertEquals("c1", event().getString("callId"))

        // The test adds the RemoteInput results itself, as the system would for a typed reply.
        val reply = message.actionIntent("Reply")
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NotificationHelper.KEY_TEXT_REPLY).build()), reply,
            Bundle().apply { putCharSequence(NotificationHelper.KEY_TEXT_REPLY, "on my way") })
        controller.newIntent(reply)
        assertEquals("quickReply", event().getString("type"))
        assertEquals("on my way", event().getString("text"))
        assertEquals("u:7", event().getString("chatId"))
        // Handing on the reply cancelled the message notification, so only the call notification
        // is left.
        assertEquals(listOf(NotificationHelper.CHANNEL_CALLS), shadowOf(nm).allNotifications.map { it.channelId })
    }
}
