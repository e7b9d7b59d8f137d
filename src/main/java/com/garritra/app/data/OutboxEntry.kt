package com.garritra.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single pending local change waiting to be synced.
 */
@Entity(tableName = "outbox")
data class OutboxEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val entityType: String = "thought",
    val entityId: String,
    val operation: String,       // upsert | delete
    val payload: String,         // JSON snapshot of the thought at that moment
    val clientUpdatedAt: Long,
)
