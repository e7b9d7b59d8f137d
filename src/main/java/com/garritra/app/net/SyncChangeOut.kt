/*
 * Serializable record of one entity change with a JSON object payload and a Long client timestamp.
 */
package com.garritra.app.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * With kotlinx Json's default settings, a schemaVersion left at 1 is not encoded.
 */
@Serializable
data class SyncChangeOut(
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: JsonObject,
    val clientUpdatedAt: Long,
    val schemaVersion: Int = 1,
)
