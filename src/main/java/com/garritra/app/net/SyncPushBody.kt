/*
 * Serializable sync push request: a nullable device id plus the outgoing changes.
 */
package com.garritra.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushBody(
    val deviceId: String?,
    val changes: List<SyncChangeOut>,
)
