/*
 * Serializable data class holding three required strings: relay id, key and name.
 */
package com.renbelio.relay.core

import kotlinx.serialization.Serializable

@Serializable
data class EnrollResponse(
    val relayId: String,
    val relayKey: String,
    val relayName: String,
)
