/*
 * Room queries on dispatch_records keyed by messageId; save ignores a record whose messageId
 * already exists, so the first stored outcome is kept, and markReported only sets its
 * reportedToBackend flag.
 */
package com.renbelio.relay.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DispatchDao {
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun save(record: DispatchRecord)

  @Query("select * from dispatch_records where messageId = :messageId")
  suspend fun get(messageId: String): DispatchRecord?

  @Query("update dispatch_records set reportedToBackend = 1 where messageId = :messageId")
  suspend fun markReported(messageId: String)
}
