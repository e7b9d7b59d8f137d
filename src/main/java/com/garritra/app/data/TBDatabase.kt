/*
 * Room database holding thoughts and the sync outbox in one schema, with one accessor per table.
 */
package com.garritra.app.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Thought::class, OutboxEntry::class], version = 1, exportSchema = false)
abstract class TBDatabase : RoomDatabase() {
    abstract fun outbox(): OutboxDao

    abstract fun thoughts(): ThoughtDao
}
