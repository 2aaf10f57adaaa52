/*
 * Makes the application the source of WorkManager's configuration, here the library defaults with
 * nothing overridden.
 */
package com.lantezo.app

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand, so SyncWorker's schedules run without the startup provider.
 */
class LanteZoApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
