/*
 * Runs Google sign-in for the app and moves file bytes into, and out of, shared storage. Sign-in
 * opens a full-screen WebView dialog, or Custom Tabs as a fallback, on a start URL that carries a
 * fresh nonce. At the same time a background loop polls the server with that nonce. Redirects to
 * custom schemes inside the WebView can also deliver a token, credential or error directly. The
 * nonce, the pollActive flag and the dialog reference decide which path reports the result, and
 * clearActiveOAuthNonce resets all three. Page files arrive as base64 chunks in cache files and
 * can be saved to the media store or shared.
 */
package com.lantezo.app

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Google sign-in through an in-app WebView dialog (or Custom Tabs) backed by
 * server-side polling, plus chunked transfers and saving/sharing of media files.
 */
object NativeMediaAuthHelper {
    const val DEFAULT_MOBILE_OAUTH_START = "https://app.service.example/api/auth/google/mobile"
    const val GOOGLE_WEB_CLIENT_ID =
        "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
    const val OAUTH_POLL_BASE = "https://app.service.example/api/auth/google/poll"

    /**
     * Nonce of the sign-in in progress, or null when none is pending. Poll loops stop as soon as
     * this no longer equals the nonce they were started with.
     */
    @Volatile private var activeOAuthNonce: String? = null
    /**
     * Dialog currently showing the sign-in WebView, kept so that any thread can dismiss it through
     * dismissOAuthDialog.
     */
    @Volatile private var activeOAuthDialog: android.app.Dialog? = null
    /**
     * True while a poll loop may still deliver a result. Delivery first switches it from true to
     * false, so only one path can win that switch.
     */
    private val pollActive = AtomicBoolean(false)

    /**
     * Ends any pending sign-in: later redirects and polls find no nonce, running loops exit, and
     * the dialog closes. Success, error and cancel paths all call it.
     */
    fun clearActiveOAuthNonce() {
        activeOAuthNonce = null
        pollActive.set(false)
        dismissOAuthDialog()
    }

    /**
     * Clears the field before dismissing, so a second call finds null and does nothing. The
     * dismiss is posted to the dialog's decor view, so it runs on the UI thread even when a poll
     * thread calls this.
     */
    private fun dismissOAuthDialog() {
        val dlg = activeOAuthDialog
        activeOAuthDialog = null
        if (dlg == null) return
        try {
            dlg.window?.decorView?.post { try { if (dlg.isShowing) dlg.dismiss() } catch (_: Exception) {} }
        } catch (_: Exception) {}
    }

    /**
     * Starts a sign-in: saves a new nonce, begins polling, then builds the dialog on the UI
     * thread. onErrorOrCancel gets true as its second argument only when the user closes or
     * cancels the dialog, and false for reported errors. onIdToken is reached only through a
     * credential redirect inside the WebView.
     */
    fun startGoogleSignIn(
        activity: Activity,
        appTag: String = "chat",
        mobileAuthStartUrl: String = DEFAULT_MOBILE_OAUTH_START,
        onIdToken: (String) -> Unit,
        onOAuthPayload: (JSONObject) -> Unit,
        onErrorOrCancel: (String, Boolean) -> Unit
    ) {
        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A UUID has 36 characters; removing its four hyphens leaves 32 hex digits, and take(28)
        // keeps the first 28 of them.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(28)
        prefs.edit().putString("oauth_nonce", nonce).apply()
        // Must be set before the poll loop starts, because the loop only runs while
        // activeOAuthNonce equals this nonce.
        activeOAuthNonce = nonce
        startOAuthPollLoop(activity, nonce, onOAuthPayload, onErrorOrCancel)

        // The tag and nonce are URL-encoded so the server can read the nonce back and match it to
        // later poll requests.
        val fullAuthUrl = mobileAuthStartUrl +
            "?app=" + Uri.encode(appTag) + "&nonce=" + Uri.encode(nonce)

        activity.runOnUiThread {
            try {
                // Closes any dialog left open by an earlier attempt before this one replaces the
                // shared reference.
                dismissOAuthDialog()
                val dialog = android.app.Dialog(
                    activity, android.R.style.Theme_DeviceDefault_NoActionBar
                )
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                // Cancelable, so the back key triggers the cancel listener set below.
                dialog.setCancelable(true)
                // Pixel sizes below are dp values times this density; for example, 14 dp at
                // density 2.75 gives (14 * 2.75).toInt() = 38 px.
                val density = activity.resources.displayMetrics.density

                val root = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.parseColor("#0B0F1A"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                val header = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundColor(Color.parseColor("#13192B"))
                    setPadding(
                        (14 * density).toInt(), (11 * density).toInt(),
                        (14 * density).toInt(), (11 * density).toInt()
                    )
                }
                val titleView = TextView(activity).apply {
                    text = "Continue with Google"
                    setTextColor(Color.WHITE)
                    textSize = 15f
                    paint.isFakeBoldText = true
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                }
                val browserBtn = TextView(activity).apply {
                    text = "Use Browser ↗"
                    setTextColor(Color.parseColor("#38BDF8"))
                    textSize = 13f
                    setPadding(
                        (8 * density).toInt(), (4 * density).toInt(),
                        (8 * density).toInt(), (4 * density).toInt()
                    )
                    // Hands the same nonce and callbacks to Custom Tabs. That starts a second poll
                    // loop on the same nonce, and the compareAndSet on pollActive still lets only
                    // one loop deliver.
                    setOnClickListener {
                        launchCustomTabsGoogle(
                            activity, appTag, mobileAuthStartUrl, nonce,
                            onOAuthPayload, onErrorOrCancel
                        )
                    }
                }
                val closeBtn = TextView(activity).apply {
                    text = "✕"
                    setTextColor(Color.parseColor("#94A3B8"))
                    textSize = 18f
                    setPadding(
                        (10 * density).toInt(), (2 * density).toInt(),
                        (5 * density).toInt(), (2 * density).toInt()
                    )
                    // Reports a user cancel, with the flag set to true, after clearing the nonce
                    // so that no poll result arrives later.
                    setOnClickListener {
                        clearActiveOAuthNonce()
                        onErrorOrCancel("Sign-in cancelled", true)
                    }
                }
                header.addView(titleView)
                header.addView(browserBtn)
                header.addView(closeBtn)
                root.addView(header)

                val progressBar = ProgressBar(
                    activity, null, android.R.attr.progressBarStyleHorizontal
                ).apply {
                    max = 100
                    // Starts at 15 so the bar shows some progress before the first WebChromeClient
                    // callback arrives.
                    progress = 15
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (3 * density).toInt()
                    )
                }
                root.addView(progressBar)

                val oauthWebView = WebView(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
                    )
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.setSupportMultipleWindows(false)
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    // Replaces the WebView's default user-agent with a fixed mobile browser string
                    // for every page the dialog loads.
                    settings.userAgentString =
                        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
                    CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookies are accepted for this WebView only, because the call is
                    // scoped to the view passed in.
                    CookieManager.getInstance()
                        .setAcceptThirdPartyCookies(this, true)
                    webViewClient = object : WebViewClient() {
                        // Newer-API overload. A recognised auth redirect is consumed here. Any
                        // other non-http(s) scheme also returns true, so the WebView never tries
                        // to load it, while http and https pages load normally.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?, request: WebResourceRequest?
                        ): Boolean {
                            val u = request?.url ?: return false
                            if (interceptAuthUri(
                                    activity, onOAuthPayload, onErrorOrCancel,
                                    onIdToken, u
                                )
                            ) return true
                            val s = u.scheme?.lowercase() ?: ""
                            return s != "http" && s != "https"
                        }
                        // Deprecated string overload, used by older WebView versions. It applies
                        // the same rules after parsing the URL.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?, url: String?
                        ): Boolean {
                            if (url == null) return false
                            val uri = Uri.parse(url)
                            if (interceptAuthUri(
                                    activity, onOAuthPayload, onErrorOrCancel,
                                    onIdToken, uri
                                )
                            ) return true
                            val s = uri.scheme?.lowercase() ?: ""
                            return s != "http" && s != "https"
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        // Hides the bar once loading reaches 100 and shows it again when the next
                        // page starts.
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            progressBar.progress = newProgress
                            progressBar.visibility =
                                if (newProgress >= 100) View.GONE else View.VISIBLE
                        }
                    }
                }
                root.addView(oauthWebView)
                dialog.setContentView(root)
                dialog.window?.apply {
                    setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundDrawable(
                        ColorDrawable(Color.parseColor("#0B0F1A"))
                    )
                }
                // Back key or outside-touch cancel follows the same path as the close button.
                dialog.setOnCancelListener {
                    clearActiveOAuthNonce()
                    onErrorOrCancel("Sign-in cancelled", true)
                }
                // Stored before show(), so that clearActiveOAuthNonce can dismiss the dialog even
                // while it is still opening.
                activeOAuthDialog = dialog
                dialog.show()
                oauthWebView.loadUrl(fullAuthUrl)
            } catch (_: Exception) {
                // Any failure while building or showing the dialog falls back to Custom Tabs with
                // the same nonce.
                launchCustomTabsGoogle(
                    activity, appTag, mobileAuthStartUrl, nonce,
                    onOAuthPayload, onErrorOrCancel
                )
            }
        }
    }

    /**
     * Returns true when the URI is an app auth redirect, and then handles it. Checks run in the
     * order error, token, credential. A redirect that carries none of these asks the server once
     * for a pending result, and the URI is still consumed.
     */
    private fun interceptAuthUri(
        activity: Activity,
        onOAuthPayload: (JSONObject) -> Unit,
        onErrorOrCancel: (String, Boolean) -> Unit,
        onIdToken: (String) -> Unit,
        rawUri: Uri
    ): Boolean {
        val scheme = rawUri.scheme?.lowercase() ?: ""
        // Only the two custom schemes and intent: URIs are treated as auth redirects; every other
        // URI goes back to the caller untouched.
        if (scheme != "lantezo" && scheme != "principlesim" && scheme != "intent") return false
        // intent:// URI → lantezo://auth with the same query
        val uri = if (scheme == "intent") {
            val rest = rawUri.toString()
            // intent:// scheme = "intent", schemeSpecificPart holds "/...?params#Intent;..."
            // We extract query from the part before #Intent
            val qIdx = rest.indexOf('?')
            val hIdx = rest.indexOf("#Intent")
            val qs = if (qIdx >= 0 && hIdx > qIdx) rest.substring(qIdx, hIdx) else if (qIdx >= 0) rest.substring(qIdx) else ""
            Uri.parse("lantezo://auth$qs")
        } else rawUri
        val err = uri.getQueryParameter("error")
        if (!err.isNullOrBlank()) {
            clearActiveOAuthNonce()
            activity.runOnUiThread { onErrorOrCancel(err, false) }
            return true
        }
        val token = uri.getQueryParameter("token")
        if (!token.isNullOrBlank()) {
            // Builds the same shape the poll endpoint returns, with ready and ok both true, so
            // onOAuthPayload handles both paths alike. isNew is true only for the exact value "1".
            val payload = JSONObject()
                .put("ready", true).put("ok", true)
                .put("token", token)
                .put("userId", uri.getQueryParameter("userId") ?: "")
                .put("isNew", uri.getQueryParameter("isNew") == "1")
            clearActiveOAuthNonce()
            activity.runOnUiThread { onOAuthPayload(payload) }
            return true
        }
        val cred = uri.getQueryParameter("credential")
        if (!cred.isNullOrBlank()) {
            clearActiveOAuthNonce()
            activity.runOnUiThread { onIdToken(cred) }
            return true
        }
        // A bare redirect may arrive before the server reports ready. This single check delivers
        // only if a poll loop is still active; otherwise the running loop picks the result up
        // later.
        pollOAuthOnceIfPending(
            activity, onOAuthPayload, { msg ->
                onErrorOrCancel(msg, false)
            }
        )
        return true
    }

    /**
     * Opens the sign-in start page in Custom Tabs, or in any browser if Custom Tabs fails. Polling
     * starts only when onOAuthPayload is given; without it, nothing in this method waits for the
     * result.
     */
    fun launchCustomTabsGoogle(
        activity: Activity,
        appTag: String = "chat",
        mobileAuthStartUrl: String = DEFAULT_MOBILE_OAUTH_START,
        nonce: String = "",
        onOAuthPayload: ((JSONObject) -> Unit)? = null,
        onErrorOrCancel: ((String, Boolean) -> Unit)? = null
    ) {
        // A blank nonce or the value "web" is replaced by a fresh 28-character nonce built the
        // same way as in startGoogleSignIn.
        val cleanNonce = if (nonce.isNotBlank() && nonce != "web") nonce
            else UUID.randomUUID().toString().replace("-", "").take(28)
        if (onOAuthPayload != null) {
            activeOAuthNonce = cleanNonce
            startOAuthPollLoop(activity, cleanNonce, onOAuthPayload, onErrorOrCancel)
        }
        val url = mobileAuthStartUrl +
            "?app=" + Uri.encode(appTag) +
            "&nonce=" + Uri.encode(cleanNonce)
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        } catch (e: Exception) {
            // Second fallback: a plain ACTION_VIEW intent. If no activity can handle it either,
            // the failure is swallowed and no callback is invoked.
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                )
            } catch (_: Exception) {}
        }
    }

    /**
     * Polls the server every 1.2 s on a new thread until a ready result arrives, the nonce
     * changes, pollActive drops, the activity finishes, or 180 s pass. On timeout it exits
     * silently, without calling onErrorOrCancel.
     */
    private fun startOAuthPollLoop(
        activity: Activity,
        nonce: String,
        onOAuthPayload: (JSONObject) -> Unit,
        onErrorOrCancel: ((String, Boolean) -> Unit)?
    ) {
        pollActive.set(true)
        Thread {
            // 180 s at 1.2 s per sleep allows at most 150 rounds. There are fewer when each
            // request takes up to its 6 s connect and 6 s read timeouts.
            val deadline = System.currentTimeMillis() + 180_000L
            while (pollActive.get() &&
                activeOAuthNonce == nonce &&
                System.currentTimeMillis() < deadline &&
                !activity.isFinishing
            ) {
                try {
                    Thread.sleep(1200L)
                    // Checked again after the sleep, so a sign-in cleared during the wait makes no
                    // extra request.
                    if (!pollActive.get() || activeOAuthNonce != nonce) break
                    // A non-2xx reply (null) or a reply that is not ready just waits for the next
                    // round.
                    val res = fetchOAuthPoll(nonce) ?: continue
                    if (!res.optBoolean("ready", false)) continue
                    // Claiming pollActive and clearing the nonce before delivering makes every
                    // other path give up: other poll loops and pollOAuthOnceIfPending fail the
                    // claim, a later redirect sees a null nonce, so the result is delivered once.
                    if (!pollActive.compareAndSet(true, false)) break
                    clearActiveOAuthNonce()
                    activity.runOnUiThread {
                        if (res.optBoolean("ok", false)) {
                            onOAuthPayload(res)
                        } else {
                            onErrorOrCancel?.invoke(
                                res.optString("error", "Google sign-in failed"),
                                false
                            )
                        }
                    }
                    // Leaves after delivery; clearActiveOAuthNonce has already set pollActive to
                    // false and cleared the nonce.
                    break
                } catch (_: Exception) {
                    // keep polling until the deadline
                }
            }
        }.start()
    }

    /**
     * Makes one poll request in the background for the current nonce. It delivers only when the
     * result is ready and it wins the pollActive switch, so it does nothing when no loop is
     * active. Errors are reported through onError.
     */
    fun pollOAuthOnceIfPending(
        activity: Activity,
        onOAuthPayload: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        // Captured once, so a sign-in cleared after this point still polls the old nonce, but the
        // pollActive check then refuses delivery.
        val nonce = activeOAuthNonce ?: return
        Thread {
            try {
                val res = fetchOAuthPoll(nonce) ?: return@Thread
                if (!res.optBoolean("ready", false)) return@Thread
                if (!pollActive.compareAndSet(true, false)) return@Thread
                clearActiveOAuthNonce()
                activity.runOnUiThread {
                    if (res.optBoolean("ok", false)) {
                        onOAuthPayload(res)
                    } else {
                        onError(res.optString("error", "Google sign-in failed"))
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Blocking network call, used only from the poll threads here. It returns null for a non-2xx
     * status and throws on connection or JSON failure; callers treat both as "not yet".
     */
    private fun fetchOAuthPoll(nonce: String): JSONObject? {
        val url = "$OAUTH_POLL_BASE?nonce=${Uri.encode(nonce)}"
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            if (conn.responseCode !in 200..299) return null
            JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
            // Runs on every exit, including the early null return.
            conn.disconnect()
        }
    }

    /**
     * A transfer that is still being received: its cache file, the name the page gave, and its
     * MIME type, which is empty when none was supplied.
     */
    data class PendingTransfer(val file: File, val filename: String, val mime: String)
    /**
     * Concurrent map, so chunks and takes for different ids can come from different threads.
     */
    private val transfers = ConcurrentHashMap<String, PendingTransfer>()

    /**
     * Registers a transfer and returns its random id. The cache file is created only when the
     * first chunk is appended, so a transfer with no chunks reads back as empty bytes.
     */
    fun beginTransfer(ctx: Context, rawFilename: String, explicitMime: String?): String {
        val id = UUID.randomUUID().toString()
        val dir = File(ctx.cacheDir, "xfer").apply { mkdirs() }
        val file = File(dir, "$id.bin")
        /**
         * A blank name becomes lantezo_ followed by the current epoch milliseconds.
         */
        val filename = rawFilename.ifBlank { "lantezo_${System.currentTimeMillis()}" }
        transfers[id] = PendingTransfer(file, filename, explicitMime ?: "")
        return id
    }

    fun appendTransferChunk(id: String, base64Chunk: String) {
        val t = transfers[id] ?: return
        // Drops a data-URL prefix. For "data:image/png;base64,iVBOR", only "iVBOR" is decoded,
        // since everything up to the first comma is removed.
        val clean = if (base64Chunk.contains(",")) base64Chunk.substringAfter(",") else base64Chunk
        if (clean.isEmpty()) return
        // Invalid base64 throws IllegalArgumentException to the caller, and the file keeps the
        // chunks already written.
        val bytes = Base64.decode(clean, Base64.DEFAULT)
        // Opens in append mode, so chunks must arrive in order and the file grows by each decoded
        // chunk.
        FileOutputStream(t.file, true).use { it.write(bytes) }
    }

    /**
     * Removes the transfer before reading, so a second take for the same id returns null. The
     * cache file is deleted whether reading succeeds or fails.
     */
    fun takeTransferBytes(id: String): Triple<ByteArray, String, String>? {
        val t = transfers.remove(id) ?: return null
        return try {
            val bytes = if (t.file.exists()) t.file.readBytes() else ByteArray(0)
            t.file.delete()
            Triple(bytes, t.filename, t.mime)
        } catch (e: Exception) {
            t.file.delete()
            null
        }
    }

    /**
     * Uses the explicit type when it is specific, otherwise looks the extension up in the platform
     * map, then in a built-in table, and finally falls back to application/octet-stream.
     */
    fun guessMime(filename: String, explicitMime: String?): String {
        // Parameters and case are dropped: "Image/PNG; charset=x" becomes "image/png".
        val em = explicitMime?.substringBefore(";")?.trim()?.lowercase()
        if (!em.isNullOrBlank() && em != "application/octet-stream" && em != "*/*" && em.contains("/")) {
            return em
        }
        // Takes only the last extension: "a.tar.gz" yields "gz", and a name with no dot yields an
        // empty string, which goes straight to the table's else branch.
        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext.isNotEmpty()) {
            val fromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (!fromExt.isNullOrBlank()) return fromExt
        }
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "webm" -> "video/webm"
            "mp3" -> "audio/mpeg"
            "m4a", "aac" -> "audio/mp4"
            "wav" -> "audio/wav"
            "ogg", "oga", "opus" -> "audio/ogg"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            "txt", "log", "md" -> "text/plain"
            "csv" -> "text/csv"
            "json" -> "application/json"
            "html", "htm" -> "text/html"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
    }

    /**
     * Appends an extension matching the MIME type unless the name already ends in one of 2 to 5
     * characters. "report.pdf" is kept, while "clip" with video/mp4 becomes "clip.mp4". "a.b" gets
     * one too, because its single-character suffix is too short.
     */
    private fun ensureExtension(filename: String, mime: String): String {
        if (filename.contains('.') && filename.substringAfterLast('.').length in 2..5) {
            return filename
        }
        val ext = when {
            mime == "image/jpeg" || mime == "image/jpg" -> "jpg"
            mime == "image/png" -> "png"
            mime == "image/webp" -> "webp"
            mime == "image/gif" -> "gif"
            mime == "video/mp4" -> "mp4"
            mime == "video/quicktime" -> "mov"
            mime == "audio/mpeg" || mime == "audio/mp3" -> "mp3"
            mime == "audio/mp4" || mime == "audio/aac" -> "m4a"
            mime == "audio/ogg" -> "ogg"
            mime == "audio/wav" -> "wav"
            mime.contains("webm") -> "webm"
            mime == "application/pdf" -> "pdf"
            mime == "text/csv" -> "csv"
            mime == "application/json" -> "json"
            mime == "text/html" -> "html"
            mime == "text/plain" -> "txt"
            mime == "application/zip" -> "zip"
            else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
        }
        // Unknown types that the platform map cannot resolve get ".bin".
        return "$filename.$ext"
    }

    /**
     * Where a save ended up. uri is set for media-store rows and FileProvider links, file is set
     * for direct file writes, and the Android 10+ app-folder fallback can set both.
     */
    data class SavedResult(
        val uri: Uri?,
        val file: File?,
        val folderLabel: String,
        val filename: String,
        val mime: String
    )

    /**
     * Saves bytes where the user can find them. On Android 10+ it tries a media-store collection
     * by type, then the Downloads collection, then the app's own external files folder. Older
     * versions write to the public folder and run a media scan, falling back to the app folder.
     * folderLabel names the location for the user.
     */
    fun saveBytesToPublicMedia(
        ctx: Context,
        bytes: ByteArray,
        rawFilename: String,
        explicitMime: String?,
        appSubfolder: String = "LanteZo"
    ): SavedResult {
        /**
         * Strips any query or fragment and replaces every other character outside letters, digits,
         * dot, underscore and hyphen. "my photo (1).JPG?x=1" becomes "my_photo__1_.JPG".
         */
        val cleanFilename = rawFilename.substringBefore("?").substringBefore("#")
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .trim()
            .ifBlank { appSubfolder.lowercase() + "_" + System.currentTimeMillis() }
        val mime = guessMime(cleanFilename, explicitMime)
        val finalFilename = ensureExtension(cleanFilename, mime)
        val lowerExt = finalFilename.substringAfterLast('.', "").lowercase()
        /**
         * Both the MIME type and the extension must agree. "icon.svg" (image/svg+xml) and
         * "clip.webm" therefore go to Downloads rather than Gallery.
         */
        val isImage = mime.startsWith("image/") && lowerExt in setOf("jpg", "jpeg", "png", "webp", "gif")
        val isVideo = mime.startsWith("video/") && lowerExt in setOf("mp4", "mov", "m4v", "mkv", "3gp")
        val folderLabel = when {
            isImage || isVideo -> "Gallery"
            else -> "Downloads"
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val resolver = ctx.contentResolver
            try {
                val collectionUri = when {
                    isImage -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    isVideo -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                }
                val relPath = when {
                    isImage -> Environment.DIRECTORY_PICTURES + "/" + appSubfolder
                    isVideo -> Environment.DIRECTORY_MOVIES + "/" + appSubfolder
                    else -> Environment.DIRECTORY_DOWNLOADS + "/" + appSubfolder
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, finalFilename)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                    // The row is marked pending while bytes are written, so other apps do not see
                    // a partial file. It is cleared after writing.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(collectionUri, values)
                // A null insert result skips to the Downloads fallback below, as an exception
                // does.
                if (uri != null) {
                    resolver.openOutputStream(uri)?.use { out ->
                        out.write(bytes)
                        out.flush()
                    }
                    val updateValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }
                    resolver.update(uri, updateValues, null, null)
                    return SavedResult(uri, null, folderLabel, finalFilename, mime)
                }
            } catch (e: Exception) {
                // fallback below
            }
            try {
                val insertValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, finalFilename)
                    // The second attempt uses a generic type in the Downloads root, without the
                    // app subfolder, to lower the chance of the insert being rejected.
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri2 = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insertValues)
                if (uri2 != null) {
                    resolver.openOutputStream(uri2)?.use { out ->
                        out.write(bytes); out.flush()
                    }
                    val updateV2 = ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }
                    resolver.update(uri2, updateV2, null, null)
                    return SavedResult(uri2, null, "Downloads", finalFilename, mime)
                }
            } catch (_: Exception) {}
            // Last resort on Android 10+: a folder owned by the app, or internal storage when
            // external storage is unavailable.
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
            val appDir = File(dir, appSubfolder).apply { mkdirs() }
            val targetFile = File(appDir, finalFilename)
            FileOutputStream(targetFile).use {
                it.write(bytes)
                it.flush()
            }
            // The authority is the package name plus ".fileprovider". The uri is null if that
            // provider cannot serve the file, and the file is returned anyway.
            val fpUri = try {
                FileProvider.getUriForFile(
                    ctx, ctx.applicationContext.packageName + ".fileprovider", targetFile
                )
            } catch (_: Exception) { null }
            return SavedResult(fpUri, targetFile, "Downloads", finalFilename, mime)
        }
        /**
         * Before Android 10, files are written straight into public directories.
         */
        try {
            val pubDir = when {
                isImage -> File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    appSubfolder
                )
                isVideo -> File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    appSubfolder
                )
                else -> File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    appSubfolder
                )
            }
            if (!pubDir.exists()) pubDir.mkdirs()
            val targetFile = File(pubDir, finalFilename)
            FileOutputStream(targetFile).use { it.write(bytes) }
            // Asks the media scanner to index the new file so that gallery and download apps list
            // it.
            android.media.MediaScannerConnection.scanFile(
                ctx, arrayOf(targetFile.absolutePath), arrayOf(mime), null
            )
            return SavedResult(null, targetFile, folderLabel, finalFilename, mime)
        } catch (e: Exception) {
            // Any failure writing to the public folder falls back to the app-owned folder, with no
            // media scan.
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
            val appDir = File(dir, appSubfolder).apply { mkdirs() }
            val targetFile = File(appDir, finalFilename)
            FileOutputStream(targetFile).use { it.write(bytes) }
            return SavedResult(null, targetFile, "Downloads", finalFilename, mime)
        }
    }

    /**
     * Blocking GET that returns the body and its content type without parameters, for example
     * "image/png" from "image/png; charset=x". Any non-2xx status throws RuntimeException("HTTP
     * <code>"). Cookies, bearer token and user-agent are sent only when non-blank.
     */
    fun downloadHttpToBytes(
        fullUrl: String,
        cookies: String?,
        userAgent: String?,
        bearerToken: String?
    ): Pair<ByteArray, String?> {
        val conn = URL(fullUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        // Redirects within the same protocol are followed automatically.
        conn.instanceFollowRedirects = true
        if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)
        if (!bearerToken.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $bearerToken")
        }
        if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
        conn.connect()
        val code = conn.responseCode
        val ct = conn.contentType?.substringBefore(";")?.trim()
        if (code !in 200..299) {
            conn.disconnect()
            throw RuntimeException("HTTP $code")
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        return Pair(bytes, ct)
    }

    /**
     * Writes the bytes to a cache file under a cleaned name, then opens the system share sheet
     * with a FileProvider uri. A file with the same name in shared_out is overwritten.
     */
    fun shareBytesViaSheet(
        activity: Activity,
        bytes: ByteArray,
        rawFilename: String,
        explicitMime: String?
    ) {
        // Cleaned the same way as in saveBytesToPublicMedia, but a blank name becomes share_ plus
        // epoch milliseconds.
        val cleanFilename = rawFilename.substringBefore("?").substringBefore("#")
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .trim()
            .ifBlank { "share_" + System.currentTimeMillis() }
        val mime = guessMime(cleanFilename, explicitMime)
        val finalFilename = ensureExtension(cleanFilename, mime)
        val shareDir = File(activity.cacheDir, "shared_out").apply { mkdirs() }
        val targetFile = File(shareDir, finalFilename)
        FileOutputStream(targetFile).use { it.write(bytes) }
        // Throws if the ".fileprovider" authority cannot serve the cache folder, and in that case
        // no share sheet opens.
        val shareUri = FileProvider.getUriForFile(
            activity, activity.packageName + ".fileprovider", targetFile
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, shareUri)
            // Lets the receiving app read the content uri without any storage permission of its
            // own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Posted to the UI thread, so callers can run this method on a background thread after
        // downloading or writing.
        activity.runOnUiThread {
            activity.startActivity(Intent.createChooser(shareIntent, "Share " + finalFilename))
        }
    }
}
