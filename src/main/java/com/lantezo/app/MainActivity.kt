/*
 * Hosts the web app in one WebView and carries events both ways between the page and native code.
 * The page calls in through PageBridge, and every native answer goes out through sendToPage, which
 * queues events in heldEvents until onPageFinished and then flushes them in order. Sign-in results
 * arrive through three callback lambdas, which also store or clear the session token and so start
 * or stop LiquidSyncService. Notification taps reach handleIntent from both onCreate and
 * onNewIntent. The companion's foreground flag and activeChatId are volatile, process-wide state
 * that other classes can read.
 */
package com.lantezo.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.app.RemoteInput

import org.json.JSONObject

/**
 * Shows the web app and joins it to the native side: the page bridge, sign-in, media, popups and
 * the notification intents.
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate before any event can be sent; sendToPage uses it only on the UI thread.
     */
    lateinit var webView: WebView
    /**
     * Set by openPopup for the newest window, replacing any earlier one; the tests expect
     * PopupWebChromeClient's close to hide it and set it back to null.
     */
    var popupDialog: Dialog? = null

    /** Events for the page, held until it has loaded and defined its handler. */
    private var pageLoaded = false
    /**
     * Touched only on the UI thread, from sendToPage's posted block and from onPageFinished, so it
     * needs no lock; held events keep their arrival order.
     */
    private val heldEvents = ArrayList<JSONObject>()

    /**
     * Lazy because the activity's base context is attached only after construction; session_token
     * in this file is the sign-in state that the sync side and the tests also use.
     */
    private val prefs by lazy { getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    /**
     * Each of these callbacks turns one sign-in outcome into a single JSON event for the page.
     */
    private val onIdToken: (String) -> Unit = { idToken ->
        sendToPage(JSONObject().put("type", "idToken").put("idToken", idToken))
    }
    /**
     * A non-blank token in the payload becomes the stored session before the page hears of it, so
     * sync is already starting when the page gets oauthPayload.
     */
    private val onOAuthPayload: (JSONObject) -> Unit = { payload ->
        val token = payload.optString("token")
        if (token.isNotBlank()) storeSession(token)
        sendToPage(JSONObject().put("type", "oauthPayload").put("payload", payload))
    }
    /**
     * cancelled tells a user who backed out apart from a real failure; the poll in onResume always
     * reports false.
     */
    private val onErrorOrCancel: (String, Boolean) -> Unit = { message, cancelled ->
        sendToPage(
            JSONObject().put("type", "authError").put("message", message).put("cancelled", cancelled)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first, so the channels exist before any notification from this launch, including
        // one from the sync service started at the end.
        NotificationHelper.ensureChannels(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Multiple windows together with automatic opening are what route window.open calls to
            // onCreateWindow below.
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Registered before loadUrl, so the bridge exists from the page's first script.
            addJavascriptInterface(PageBridge(), BRIDGE_NAME)
            webViewClient = object : WebViewClient() {
                // Flushes the events queued before load, such as the chat a notification opened,
                // then clears them so they are not sent twice; pageLoaded stays true for any later
                // load.
                override fun onPageFinished(view: WebView?, url: String?) {
                    pageLoaded = true
                    heldEvents.forEach(::sendToPage)
                    heldEvents.clear()
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Every new window from the page becomes a popup; when there is no transport,
                // openPopup returns false and the window is not opened.
                override fun onCreateWindow(
                    view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
                ): Boolean = openPopup(resultMsg)
            }
            // URLUtil takes the name from Content-Disposition, falling back to the URL and mime
            // type; for example, attachment; filename=report.pdf gives report.pdf.
            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                download(url, userAgent, URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype)
            }
        }
        setContentView(webView)
        webView.loadUrl(APP_URL)
        // Runs after loadUrl, so an event from a notification tap is held until onPageFinished
        // rather than evaluated on an empty page.
        handleIntent(intent)
        // On Android 13 and later, notifications can be posted only after the user grants this
        // runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Called on every launch; the launch test shows that no service starts when no
        // session_token is stored.
        LiquidSyncService.start(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so later reads see this tap rather than the launch
        // intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // foreground lives in the companion, so it is shared by every instance and read from other
        // threads; that is why it is @Volatile.
        foreground = true
        // The return from a browser sign-in: its result may already wait on the server.
        NativeMediaAuthHelper.pollOAuthOnceIfPending(this, onOAuthPayload) { onErrorOrCancel(it, false) }
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }

    override fun onDestroy() {
        // Drops any pending sign-in nonce along with the activity that started it.
        NativeMediaAuthHelper.clearActiveOAuthNonce()
        super.onDestroy()
    }

    private fun openPopup(resultMsg: Message?): Boolean {
        // The transport is how WebView hands over the new window; without one there is nothing to
        // attach a popup to.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val popup = WebView(this).apply {
            settings.javaScriptEnabled = true
            // The popup clients get the activity; the tests expect sign-in pages and the app's own
            // pages to stay in the popup and any other host to open outside.
            webViewClient = PopupWebViewClient(this@MainActivity)
            webChromeClient = PopupWebChromeClient(this@MainActivity)
        }
        popupDialog = Dialog(this).apply {
            setContentView(popup)
            show()
        }
        // The popup is bound to the transport first and then the message is sent back; only this
        // reply lets WebView load the new window into it.
        transport.webView = popup
        resultMsg.sendToTarget()
        return true
    }

    /** Notification taps: open a chat, answer a call, or hand on a quick reply. */
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // Read once for all three branches and may be null, in which case the event carries a null
        // chatId.
        val chatId = intent.getStringExtra("chatId")
        // Branch order matters: a quick reply is recognised by its action, an answer by the
        // callAction extra, and a plain tap by fromNotification; an intent with none of these
        // sends nothing.
        val event = when {
            intent.action == ACTION_QUICK_REPLY -> {
                // When there is no reply text, the method returns before cancelling anything, so
                // the notification stays.
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(NotificationHelper.KEY_TEXT_REPLY)?.toString() ?: return
                // The reply is being handed to the page, so its notification is removed; the test
                // expects only the call notification to remain afterwards.
                getSystemService(NotificationManager::class.java)?.cancel(intent.getIntExtra("notifId", -1))
                JSONObject().put("type", "quickReply").put("chatId", chatId).put("text", text)
            }
            intent.getStringExtra("callAction") == "answer" -> JSONObject().put("type", "answerCall")
                .put("callId", intent.getStringExtra("callId")).put("chatId", chatId)
            intent.getBooleanExtra("fromNotification", false) ->
                JSONObject().put("type", "openChat").put("chatId", chatId)
            else -> return
        }
        sendToPage(event)
    }

    /** The one entry point through which the app answers the page. */
    private fun sendToPage(event: JSONObject) {
        // The guard means a page that has not defined the handler gets no error; the JSON object's
        // text serves as a JS literal, for example
        // window.onLanteZoNative({"type":"openChat","chatId":"u:7"}).
        val js = "window.$PAGE_HANDLER && window.$PAGE_HANDLER($event)"
        // Callers can be on any thread, such as bridge calls or the download thread, so both the
        // check and the queueing happen on the UI thread.
        runOnUiThread { if (pageLoaded) webView.evaluateJavascript(js, null) else heldEvents.add(event) }
    }

    private fun storeSession(token: String?) {
        // A null or blank token means signed out: the stored session is removed and sync stops,
        // which is how the page's setSessionToken("") signs out.
        if (token.isNullOrBlank()) {
            prefs.edit().remove("session_token").apply()
            LiquidSyncService.stop(this)
        } else {
            prefs.edit().putString("session_token", token).apply()
            LiquidSyncService.start(this)
        }
    }

    private fun tellSaved(saved: NativeMediaAuthHelper.SavedResult) =
        toast("Saved to ${saved.folderLabel}: ${saved.filename}")

    private fun toast(text: String) = runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }

    private fun download(url: String, userAgent: String?, filename: String, mime: String?) {
        // Only http and https URLs are fetched; any other scheme returns here and nothing is
        // fetched.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        // Cookies and the session are read on the caller's thread before the worker starts; the
        // download test expects them as the Cookie and the Bearer Authorization headers.
        val cookies = CookieManager.getInstance().getCookie(url)
        val session = prefs.getString("session_token", null)
        // Network and storage work run off the UI thread; toast posts back to it, and any
        // exception ends in a single failure toast naming the file.
        Thread {
            try {
                val bytes = NativeMediaAuthHelper.downloadHttpToBytes(url, cookies, userAgent, session).first
                tellSaved(NativeMediaAuthHelper.saveBytesToPublicMedia(this, bytes, filename, mime))
            } catch (e: Exception) {
                toast("Download failed: $filename")
            }
        }.start()
    }

    /** What the page calls, as window.LanteZoNative. */
    inner class PageBridge {
        @JavascriptInterface
        fun startGoogleSignIn(appTag: String) = NativeMediaAuthHelper.startGoogleSignIn(
            this@MainActivity, appTag,
            onIdToken = onIdToken, onOAuthPayload = onOAuthPayload, onErrorOrCancel = onErrorOrCancel
        )

        @JavascriptInterface
        fun setSessionToken(token: String?) = storeSession(token)

        @JavascriptInterface
        fun setActiveChat(chatId: String?) {
            // A blank id counts as no open chat, so the page can clear it with an empty string.
            activeChatId = chatId?.ifBlank { null }
        }

        /**
         * A file reaches native code in pieces: begin returns an id, each append adds base64 text
         * (the tests send a data: URL prefix on the first piece), and finish takes the bytes out.
         */
        @JavascriptInterface
        fun beginTransfer(filename: String, mime: String?): String =
            NativeMediaAuthHelper.beginTransfer(this@MainActivity, filename, mime)

        @JavascriptInterface
        fun appendTransferChunk(id: String, chunk: String) =
            NativeMediaAuthHelper.appendTransferChunk(id, chunk)

        @JavascriptInterface
        fun finishTransfer(id: String, share: Boolean) {
            // When takeTransferBytes returns null, finish does nothing.
            val (bytes, filename, mime) = NativeMediaAuthHelper.takeTransferBytes(id) ?: return
            // share opens the system share sheet; otherwise the bytes go to public media and a
            // toast names the folder.
            if (share) {
                NativeMediaAuthHelper.shareBytesViaSheet(this@MainActivity, bytes, filename, mime)
            } else {
                tellSaved(NativeMediaAuthHelper.saveBytesToPublicMedia(this@MainActivity, bytes, filename, mime))
            }
        }
    }

    companion object {
        const val APP_URL = "https://app.messenger.example/"
        const val BRIDGE_NAME = "LanteZoNative"
        const val PAGE_HANDLER = "onLanteZoNative"
        const val ACTION_QUICK_REPLY = "com.lantezo.app.QUICK_REPLY"

        /**
         * Written only in onResume and onPause, and read through isInForeground.
         */
        @Volatile private var foreground = false
        /**
         * Set from the page through setActiveChat; public and writable, so the tests can reset it
         * between cases.
         */
        @Volatile var activeChatId: String? = null

        fun isInForeground() = foreground
    }
}
