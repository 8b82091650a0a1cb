/*
 * Room database storing DispatchRecord rows, reached through one lazily built, process-wide
 * instance. The volatile field with a second check inside the lock gives concurrent first callers
 * a single database. Using applicationContext keeps the singleton from holding a shorter-lived
 * context.
 */
package com.renbelio.relay.core

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [DispatchRecord::class], version = 1, exportSchema = false)
abstract class RelayDatabase : RoomDatabase() {

    abstract fun dispatches(): DispatchDao

    companion object {
        @Volatile
        private var instance: RelayDatabase? = null

        fun get(context: Context): RelayDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    RelayDatabase::class.java,
                    "relay-dispatch.db",
                ).build().also { instance = it }
            }
    }
}
