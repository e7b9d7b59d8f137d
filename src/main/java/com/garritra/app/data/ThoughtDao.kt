/*
 * Room access to the thoughts table: a live list of visible rows, lookup by id, and a single write
 * for both insert and update.
 */
package com.garritra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ThoughtDao {
    /**
     * Soft-deleted rows are excluded; pinned rows sort first, then the newest.
     */
    @Query("SELECT * FROM thoughts WHERE deletedAt IS NULL ORDER BY pinned DESC, createdAt DESC")
    fun observeAll(): Flow<List<Thought>>

    @Query("SELECT * FROM thoughts WHERE id = :id")
    suspend fun byId(id: String): Thought?

    @Query("SELECT * FROM thoughts")
    suspend fun allIncludingDeleted(): List<Thought>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(thought: Thought)
}
