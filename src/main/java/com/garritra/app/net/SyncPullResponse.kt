/*
 * Serializable sync pull page: a numeric cursor, incoming change records and a flag read from JSON
 * key has_more.
 */
package com.garritra.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPullResponse(
    val cursor: Long,
    val changes: List<SyncRecordIn>,
    @SerialName("has_more") val hasMore: Boolean
)
