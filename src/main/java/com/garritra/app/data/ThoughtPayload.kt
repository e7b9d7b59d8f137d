package com.garritra.app.data

import kotlinx.serialization.Serializable

/** Serializable snapshot of a thought. */
@Serializable
data class ThoughtPayload(
    val id: String,
    val entityType: String = "thought",
    val title: String? = null,
    val body: String = "",
    val captureType: String = "thought",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val starred: Boolean = false,
    val probablyActionable: Boolean = false,
    val actionState: String = "none",
    val tags: List<String> = emptyList(),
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
