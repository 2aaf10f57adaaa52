/*
 * Checks a cold launch of MainActivity under Robolectric: the app URL and JavaScript, the
 * foreground flag across pause, the four notification channels, and that the sync service starts
 * only once a session token is stored.
 */
package com.lantezo.app

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchShowsTheWebAppAndStartsSyncOnlyWithASession() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(MainActivity.APP_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(MainActivity.isInForeground())
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(
            setOf("lantezo_messages_v2", "lantezo_calls_v2", "lantezo_announcements_v2", "sync_service_v2"),
            channels.toSet()
        )
        // With no session_token stored, the launch must start no service.
        assertNull(shadowOf(app).nextStartedService)
        controller.pause()
        assertFalse(MainActivity.isInForeground())

        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("session_token", "s3ss10n").commit()
        // A second launch after the token is committed is expected to start LiquidSyncService.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        assertEquals(LiquidSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
