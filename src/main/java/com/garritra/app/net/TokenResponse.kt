package com.garritra.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens from login, register and refresh. The server may leave the device id out, as refresh does.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("device_id") val deviceId: String? = null,
)
