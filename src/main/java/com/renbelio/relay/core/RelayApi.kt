/*
 * Sends the relay agent's HTTP calls to the backend, running each blocking OkHttp call on the IO
 * dispatcher. enroll posts to a base URL supplied by the caller and sends no key. heartbeat,
 * claimNext and updateStatus go through authenticated, which reads the base URL and relay key from
 * settings, so those settings must be filled first. Each call encodes its body with the shared
 * Json instance. Any non-success reply becomes a RelayApiException carrying the HTTP code.
 */
package com.renbelio.relay.core

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Client HTTP des points d'acces /api/v1/relay du backend. */
class RelayApi(private val settings: AgentSettings) {

    /**
     * Ignoring unknown keys lets EnrollResponse and ClaimedMessage still decode when the server
     * sends fields those types do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json".toMediaType()

    /**
     * One client is shared by all calls, so they reuse its connections; a connect over 15 s or a
     * read over 20 s fails with an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun enroll(
        backendUrl: String,
        token: String,
        deviceModel: String,
        phoneNumber: String?,
        deviceId: String?,
    ): EnrollResponse = withContext(Dispatchers.IO) {
        // A blank stored FCM token is sent as null rather than as an empty string.
        val body = json.encodeToString(
            EnrollRequest.serializer(),
            EnrollRequest(
                enrollmentToken = token,
                deviceModel = deviceModel,
                phoneNumber = phoneNumber,
                fcmToken = settings.fcmToken.takeIf { it.isNotBlank() },
                deviceId = deviceId,
            ),
        )
        val request = Request.Builder()
            .url("${backendUrl.trimEnd('/')}/api/v1/relay/enroll")
            .post(body.toRequestBody(mediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The server's own message wins; without one, a 403 reply gives "Enrolement refuse
                // (403).".
                throw RelayApiException(
                    extractMessage(raw) ?: "Enrolement refuse (${response.code}).",
                    response.code,
                )
            }
            json.decodeFromString(EnrollResponse.serializer(), raw)
        }
    }

    suspend fun heartbeat(status: String) = withContext(Dispatchers.IO) {
        // Blank phone number and FCM token become null, and a device model whose trimmed
        // manufacturer and model text is empty is also sent as null.
        val body = json.encodeToString(
            HeartbeatRequest.serializer(),
            HeartbeatRequest(
                status = status,
                fcmToken = settings.fcmToken.takeIf { it.isNotBlank() },
                phoneNumber = settings.phoneNumber.takeIf { it.isNotBlank() },
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().takeIf { it.isNotBlank() },
            ),
        )
        authenticated("heartbeat", body).use { response ->
            if (!response.isSuccessful) {
                throw RelayApiException("Heartbeat refuse (${response.code}).", response.code)
            }
        }
    }

    /** Reclame le prochain message. Null si le serveur repond 204. */
    suspend fun claimNext(): ClaimedMessage? = withContext(Dispatchers.IO) {
        authenticated("messages/claim", "{}").use { response ->
            when {
                // 204 is tested before isSuccessful because it also counts as success but carries
                // no body to decode.
                response.code == 204 -> null
                response.isSuccessful -> {
                    val raw = response.body?.string().orEmpty()
                    json.decodeFromString(ClaimedMessage.serializer(), raw)
                }
                else -> throw RelayApiException(
                    "Reclamation refusee (${response.code}).",
                    response.code,
                )
            }
        }
    }

    suspend fun updateStatus(
        messageId: String,
        status: String,
        errorCode: String? = null,
        errorMessage: String? = null,
        externalMessageId: String? = null,
        note: String? = null,
    ) = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            StatusRequest.serializer(),
            StatusRequest(status, errorCode, errorMessage, externalMessageId, note),
        )
        authenticated("messages/$messageId/status", body).use { response ->
            if (!response.isSuccessful) {
                throw RelayApiException("Statut refuse (${response.code}).", response.code)
            }
        }
    }

    /**
     * The caller owns the returned Response and must close it; every caller here wraps it in use.
     */
    private fun authenticated(path: String, jsonBody: String): Response {
        val request = Request.Builder()
            .url("${settings.backendUrl}/api/v1/relay/$path")
            .header("X-Relay-Key", settings.relayKey)
            .post(jsonBody.toRequestBody(mediaType))
            .build()
        return client.newCall(request).execute()
    }

    /**
     * Returns text only when the body is a JSON object whose "message" is a primitive; malformed
     * or non-object bodies yield null, so enroll falls back to its own text.
     */
    private fun extractMessage(raw: String): String? = try {
        val element = json.parseToJsonElement(raw)
        (element as? JsonObject)?.get("message")?.let { (it as? JsonPrimitive)?.content }
    } catch (_: Exception) {
        null
    }
}
