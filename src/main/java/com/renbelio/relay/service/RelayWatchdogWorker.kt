package com.renbelio.relay.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renbelio.relay.core.AgentSettings

/**
 * Tâche de relève : redémarre le service de relais si l'agent est enrôlé,
 * censé tourner et que son authentification est valide.
 */
class RelayWatchdogWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val settings = AgentSettings(applicationContext)
        // Same gate as the FCM wake-up, so a stopped or de-authorised agent stays down.
        if (settings.isEnrolled && settings.shouldBeRunning && !settings.authInvalid) {
            // Un échec de démarrage est ignoré : la tâche réussit quand même.
            runCatching { RelayForegroundService.start(applicationContext) }
        }
        // Always success, so WorkManager never retries this run.
        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "relay-watchdog"
    }
}
