/*
 * When the popup page's script closes its window, the activity's popup dialog is dismissed and its
 * reference cleared.
 */
package com.lantezo.app

import android.webkit.WebChromeClient
import android.webkit.WebView

class PopupWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        activity.popupDialog?.dismiss()
        activity.popupDialog = null
    }
}
