/*
 * Restarts LiquidSyncService after device boot, a quick-boot power-on or an update of this app. It
 * does so only when a non-blank session token is stored in the "app_prefs" preferences.
 */
package com.lantezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                val tok = prefs.getString("session_token", null)
                // A missing or blank token leaves the service stopped.
                if (!tok.isNullOrBlank()) {
                    LiquidSyncService.start(context)
                }
            }
        }
    }
}
