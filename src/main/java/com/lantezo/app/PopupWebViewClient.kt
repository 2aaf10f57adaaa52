/*
 * Keeps http and https navigation to google.com, messenger.example and their subdomains inside the
 * popup WebView, and hands every other URL to an external activity.
 */
package com.lantezo.app

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        // Sign-in and own pages stay in the popup; anything else opens externally
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        if ((scheme == "https" || scheme == "http") && host != null &&
            (isHostOrSubdomain(host, "google.com") || isHostOrSubdomain(host, "messenger.example"))) return false
        // If no app can handle the link, the error is ignored and the load is still blocked by
        // returning true.
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: Exception) {}
        return true
    }

    /**
     * Requires a dot before the suffix: accounts.google.com matches google.com, but notgoogle.com
     * does not.
     */
    private fun isHostOrSubdomain(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")
}
