/*
 * Room access to the queue of pending local changes, read oldest first and removed by id once
 * handled.
 */
package com.garritra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    @Insert
    suspend fun add(entry: OutboxEntry)

    @Query("SELECT * FROM outbox ORDER BY id ASC LIMIT :limit")
    suspend fun batch(limit: Int): List<OutboxEntry>

    @Query("DELETE FROM outbox WHERE id IN (:ids)")
    suspend fun remove(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM outbox")
    fun observeCount(): Flow<Int>
}
