/*
 * Uses each push message purely as a wake-up: its payload is never read, and the relay service is
 * woken only for an enrolled, meant-to-run agent whose auth is valid.
 */
package com.renbelio.relay.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renbelio.relay.core.AgentSettings
import com.renbelio.relay.service.RelayForegroundService

/**
 * FCM = UNIQUEMENT un réveil. Le payload data est ignoré.
 */
class RelayFcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Persists each new token in the agent settings.
        AgentSettings(this).fcmToken = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val settings = AgentSettings(this)
        if (settings.isEnrolled && settings.shouldBeRunning && !settings.authInvalid) {
            RelayForegroundService.wake(this)
        }
    }
}
