package com.garritra.app.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One change from another device, as pull returns it.
 */
@Serializable
data class SyncRecordIn(
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: JsonObject,
    val clientUpdatedAt: Long,
)
