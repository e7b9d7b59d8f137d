/*
 * Serializable record of one synced entity's type, id and status.
 */
package com.garritra.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncChangeResult(
    val entityType: String,
    val entityId: String,
    val status: String
)
