package com.renbelio.relay.core

import kotlinx.serialization.Serializable

/**
 * Nullable fields have no defaults, so decoding requires every key present.
 */
@Serializable
data class HeartbeatRequest(
    val status: String,
    val fcmToken: String?,
    val phoneNumber: String?,
    val deviceModel: String?
)
