package com.garritra.app.data

import androidx.room.RoomDatabase

/**
 * Room generates the implementation; both DAOs share one database.
 */
abstract class TBDatabase : RoomDatabase() {
    abstract fun outbox(): OutboxDao

    abstract fun thoughts(): ThoughtDao
}
