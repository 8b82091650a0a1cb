/*
 * Sends one SMS via SmsManager and suspends until the radio's sent acknowledgements settle the
 * outcome. The body is split into parts, a receiver is registered for a broadcast action unique to
 * this call, and each part gets its own PendingIntent for that action. The first failing
 * acknowledgement decides a failure, while success needs one OK per part. Dispatch exceptions and
 * timeouts come back as failed results rather than throws.
 */
package com.renbelio.relay.service

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Envoi réel SmsManager, confirmé uniquement sur l'ACK du radio (sent-listener).
 *
 * - multipart si le corps est découpé en plusieurs fragments, avec un PendingIntent
 *   distinct par fragment.
 */
object SmsSender {

    private const val SENT_ACTION = "com.renbelio.relay.SMS_SENT"
    // Délai d'attente de l'ACK SmsManager.
    private const val TIMEOUT_MS = 60_000L
    /**
     * Process-wide sequence: each send takes the next value, so concurrent sends listen on
     * distinct broadcast actions.
     */
    private val counter = AtomicInteger(0)

    private fun smsManager(context: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }

    suspend fun send(
        context: Context,
        destination: String,
        body: String,
    ): SmsResult {
        val manager = smsManager(context)
        val parts = manager.divideMessage(body)
        val smsId = counter.incrementAndGet()
        val sentAction = "$SENT_ACTION.$smsId"
        val totalParts = parts.size
        // Counts down the outstanding OK acknowledgements; with 3 parts, the third OK brings it to
        // zero and completes with success.
        val acksOk = AtomicInteger(totalParts)

        val outcome = CompletableDeferred<SmsResult>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val code = resultCode
                // Any non-OK code fails the whole message at once, and later acknowledgements are
                // ignored because the result is already completed.
                if (code != Activity.RESULT_OK) {
                    if (!outcome.isCompleted) {
                        outcome.complete(
                            SmsResult(
                                succeeded = false,
                                errorCode = mapError(code),
                                errorMessage = "Code radio $code",
                            ),
                        )
                    }
                    return
                }
                if (acksOk.decrementAndGet() == 0 && !outcome.isCompleted) {
                    outcome.complete(SmsResult(succeeded = true))
                }
            }
        }

        val filter = IntentFilter(sentAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return try {
            val sentIntents = ArrayList<PendingIntent>(totalParts)
            // Request code smsId * 100 + i (send 7, part 2 gives 702) keeps each part's
            // PendingIntent separate, so FLAG_UPDATE_CURRENT does not merge them.
            for (i in 0 until totalParts) {
                // PendingIntent distinct par fragment : requestCode unique.
                sentIntents.add(
                    PendingIntent.getBroadcast(
                        context,
                        smsId * 100 + i,
                        Intent(sentAction).setPackage(context.packageName),
                        flags,
                    ),
                )
            }
            @Suppress("DEPRECATION")
            if (totalParts > 1) {
                manager.sendMultipartTextMessage(
                    destination, null, parts, sentIntents, null,
                )
            } else {
                manager.sendTextMessage(
                    destination, null, body, sentIntents[0], null,
                )
            }
            // The timeout starts only after dispatch; when it expires, a send_timeout result is
            // returned instead of an exception.
            withTimeout(TIMEOUT_MS) {
                outcome.await()
            }
        } catch (e: TimeoutCancellationException) {
            SmsResult(
                succeeded = false,
                errorCode = "send_timeout",
                errorMessage = "Aucun accuse SmsManager sous ${TIMEOUT_MS / 1000}s",
            )
        } catch (e: CancellationException) {
            // Any other cancellation of the caller is rethrown so the coroutine stays cancelled;
            // the timeout case is caught above because it is a subclass of this exception.
            throw e
        } catch (e: Exception) {
            // Exception synchrone de SmsManager ou de la préparation de l'envoi.
            SmsResult(
                succeeded = false,
                errorCode = "sms_dispatch_error",
                errorMessage = e.message,
            )
        } finally {
            // Unregisters on every path, and runCatching swallows any error from unregistering.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /**
     * Maps three known SmsManager failure codes to stable strings; every other code, including a
     * generic failure, becomes generic_failure.
     */
    private fun mapError(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF -> "radio_off"
        SmsManager.RESULT_ERROR_NULL_PDU -> "null_pdu"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "no_service"
        else -> "generic_failure"
    }
}
