/*
 * Serializable data class holding id, email and plan strings.
 */
package com.garritra.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val id: String,
    val email: String,
    val plan: String,
)
