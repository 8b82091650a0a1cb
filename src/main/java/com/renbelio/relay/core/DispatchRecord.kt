/*
 * Room row for one message's outcome, keyed by messageId; errorCode may be null.
 */
package com.renbelio.relay.core

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dispatch_records")
data class DispatchRecord(
  @PrimaryKey val messageId: String,
  val status: String,
  val errorCode: String?,
  val recordedUtcMillis: Long,
  val reportedToBackend: Boolean,
)
