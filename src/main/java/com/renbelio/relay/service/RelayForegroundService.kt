package com.renbelio.relay.service

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.renbelio.relay.R
import com.renbelio.relay.core.AgentSettings
import com.renbelio.relay.core.ClaimedMessage
import com.renbelio.relay.core.DispatchDao
import com.renbelio.relay.core.DispatchRecord
import com.renbelio.relay.core.RelayApi
import com.renbelio.relay.core.RelayApiException
import com.renbelio.relay.core.RelayDatabase
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Le relais : heartbeat, réclamation du prochain message, envoi par SmsSender, trace locale
 * dans RelayDatabase, puis compte rendu au backend. Tourne au premier plan tant qu'il n'est
 * pas arrêté ou que sa clé n'est pas rejetée.
 */
class RelayForegroundService : LifecycleService() {

    private var loop: Job? = null

    // A wake-up received while a claim is running is kept, so the next wait ends at once.
    private val wakeUp = Channel<Unit>(Channel.CONFLATED)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        startForeground(NOTIFICATION_ID, notification())
        if (intent?.action == ACTION_WAKE) wakeUp.trySend(Unit)
        if (loop?.isActive != true) loop = lifecycleScope.launch { relayLoop() }
        return START_STICKY
    }

    private fun notification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.relay_running))
        .setOngoing(true)
        .build()
        .also {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(getString(R.string.relay_channel))
                    .build(),
            )
        }

    private suspend fun relayLoop() {
        val settings = AgentSettings(this)
        val api = RelayApi(settings)
        val dao = RelayDatabase.get(this).dispatches()
        while (true) {
            val pause = try {
                api.heartbeat("online")
                val message = api.claimNext()
                if (message == null) IDLE_MS else 0L.also { relay(api, dao, message) }
            } catch (error: IOException) {
                val code = (error as? RelayApiException)?.statusCode
                if (code == 401 || code == 403) {
                    // The key is refused: only a new enrolment can bring the relay back.
                    settings.authInvalid = true
                    stopSelf()
                    return
                }
                RETRY_MS
            }
            if (pause > 0) withTimeoutOrNull(pause) { wakeUp.receive() }
        }
    }

    /** Sends the message once, keeps its record, then reports that record. */
    private suspend fun relay(api: RelayApi, dao: DispatchDao, message: ClaimedMessage) {
        var errorMessage: String? = null
        // A message already recorded was sent before its report got through: report, don't resend.
        val record = dao.get(message.id) ?: SmsSender.send(this, message.destination, message.body)
            .let { result ->
                errorMessage = result.errorMessage
                DispatchRecord(
                    messageId = message.id,
                    status = if (result.succeeded) "sent" else "failed",
                    errorCode = result.errorCode,
                    recordedUtcMillis = System.currentTimeMillis(),
                    reportedToBackend = false,
                ).also { dao.save(it) }
            }
        api.updateStatus(message.id, record.status, record.errorCode, errorMessage)
        dao.markReported(message.id)
    }

    companion object {
        private const val CHANNEL_ID = "relay"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_WAKE = "com.renbelio.relay.WAKE"
        private const val IDLE_MS = 30_000L
        private const val RETRY_MS = 15_000L

        private fun intent(context: Context) = Intent(context, RelayForegroundService::class.java)

        fun start(context: Context) = ContextCompat.startForegroundService(context, intent(context))

        fun stop(context: Context) {
            context.stopService(intent(context))
        }

        fun wake(context: Context) =
            ContextCompat.startForegroundService(context, intent(context).setAction(ACTION_WAKE))
    }
}
