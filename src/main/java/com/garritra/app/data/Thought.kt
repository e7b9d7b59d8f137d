/*
 * Room row for the "thoughts" table, where each instance is one captured note with its text,
 * timestamps and optional links to area, project and goal. Deletion sets deletedAt and keeps the
 * row.
 */
package com.garritra.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * id defaults to a random UUID string, so callers need no key for new rows. createdAt and
 * updatedAt have no defaults and must be supplied.
 */
@Entity(tableName = "thoughts")
data class Thought(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String? = null,
    val body: String,
    val captureType: String = "thought",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val starred: Boolean = false,
    val probablyActionable: Boolean = false,
    val actionState: String = "none",
    val tagsJson: String = "[]",
    val areaId: String? = null,
    val projectId: String? = null,
    val goalId: String? = null,
    val dueAt: Long? = null,
    val followUpAt: Long? = null,
    val resurfaceAt: Long? = null,
    val doneAt: Long? = null,
    val source: String = "typed",
    val sourceUri: String? = null,
    val deviceId: String? = null,
    val schemaVersion: Int = 1
)
