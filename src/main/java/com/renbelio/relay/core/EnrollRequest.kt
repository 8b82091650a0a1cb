/*
 * Serializable enrollment payload: two required strings and three nullable device fields, where
 * null is allowed.
 */
package com.renbelio.relay.core

import kotlinx.serialization.Serializable

@Serializable
internal data class EnrollRequest(
    val enrollmentToken: String,
    val deviceModel: String,
    val phoneNumber: String?,
    val fcmToken: String?,
    val deviceId: String?,
)
