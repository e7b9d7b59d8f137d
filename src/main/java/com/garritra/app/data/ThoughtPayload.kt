package com.garritra.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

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

/** The Json for payloads on the wire and in the outbox; unknown keys from newer clients are ignored. */
val payloadJson = Json { ignoreUnknownKeys = true }

fun Thought.toPayload() = ThoughtPayload(
    id = id, title = title, body = body, captureType = captureType, createdAt = createdAt,
    updatedAt = updatedAt, deletedAt = deletedAt, archived = archived, pinned = pinned, starred = starred,
    probablyActionable = probablyActionable, actionState = actionState,
    tags = payloadJson.decodeFromString(tagsJson), areaId = areaId, projectId = projectId, goalId = goalId,
    dueAt = dueAt, followUpAt = followUpAt, resurfaceAt = resurfaceAt, doneAt = doneAt, source = source,
    sourceUri = sourceUri, deviceId = deviceId, schemaVersion = schemaVersion,
)

fun ThoughtPayload.toEntity() = Thought(
    id = id, title = title, body = body, captureType = captureType, createdAt = createdAt,
    updatedAt = updatedAt, deletedAt = deletedAt, archived = archived, pinned = pinned, starred = starred,
    probablyActionable = probablyActionable, actionState = actionState,
    tagsJson = payloadJson.encodeToString(tags), areaId = areaId, projectId = projectId, goalId = goalId,
    dueAt = dueAt, followUpAt = followUpAt, resurfaceAt = resurfaceAt, doneAt = doneAt, source = source,
    sourceUri = sourceUri, deviceId = deviceId, schemaVersion = schemaVersion,
)
