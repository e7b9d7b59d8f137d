/*
 * Serializable sync push reply: per-change results plus a Long cursor.
 */
package com.garritra.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResponse(
    val results: List<SyncChangeResult>,
    val cursor: Long,
)
