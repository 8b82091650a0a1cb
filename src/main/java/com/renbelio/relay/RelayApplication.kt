package com.renbelio.relay

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renbelio.relay.service.RelayWatchdogWorker
import java.util.concurrent.TimeUnit

/**
 * WorkManager is initialised on demand from this provider, so the watchdog can be scheduled
 * without the library's start-up ContentProvider.
 */
class RelayApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // KEEP leaves an already scheduled watchdog and its period untouched.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            RelayWatchdogWorker.UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RelayWatchdogWorker>(15, TimeUnit.MINUTES).build(),
        )
    }
}
