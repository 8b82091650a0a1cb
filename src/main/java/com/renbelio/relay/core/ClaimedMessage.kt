/*
 * Serializable message with destination and body; attemptCount becomes 0 when decoded input omits
 * it.
 */
package com.renbelio.relay.core

import kotlinx.serialization.Serializable

@Serializable
data class ClaimedMessage(
  val id: String,
  val destination: String,
  val body: String,
  val status: String,
  val attemptCount: Int = 0,
)
