/*
 * Wraps a JSON HTTP API for authentication, account info and sync over OkHttp, running each
 * request on the IO dispatcher. Every endpoint method goes through call, which sends via raw and
 * turns status 400 and above into ApiException carrying a message from friendlyError. On a 401,
 * call refreshes the tokens once and repeats the request. The two tokens are shared mutable state:
 * login, register and a successful refresh set both, while logout or a refresh rejected with 401
 * clears them, the latter also invoking onSessionInvalid.
 */
package com.garritra.app.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val baseUrl: String = "https://api.example-app.example",
    private val onSessionInvalid: suspend () -> Unit = {}
) {
    @Serializable
    private data class AuthBody(
        val email: String,
        val password: String,
        @SerialName("device_name") val deviceName: String,
        val platform: String
    )

    // Volatile so a token written on one thread is seen by requests on other IO threads; while
    // null, authenticated requests go out without an Authorization header.
    @Volatile var accessToken: String? = null
    @Volatile var refreshToken: String? = null

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json".toMediaType()

    // Returns the status code and body text without judging the status; a missing body becomes an
    // empty string.
    private suspend fun raw(method: String, path: String, body: String?, auth: Boolean): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val reqBuilder = Request.Builder().url(baseUrl + path)
            if (auth) accessToken?.let { reqBuilder.header("Authorization", "Bearer $it") }
            // GET sends no body, and DELETE sends one only when given. Any other method gets "{}"
            // when body is null, so methods such as POST always carry a body.
            when (method) {
                "GET" -> reqBuilder.get()
                "DELETE" -> if (body != null) reqBuilder.delete(body.toRequestBody(mediaType)) else reqBuilder.delete()
                else -> reqBuilder.method(method, (body ?: "{}").toRequestBody(mediaType))
            }
            http.newCall(reqBuilder.build()).execute().use { resp ->
                Pair(resp.code, resp.body?.string() ?: "")
            }
        }

    private suspend fun call(method: String, path: String, body: String? = null, auth: Boolean = true, retry: Boolean = true): String {
        val (code, text) = raw(method, path, body, auth)
        // On an expired access token, refresh once and repeat the request without another refresh attempt
        if (code == 401 && auth && retry && refreshToken != null) {
            if (tryRefresh()) return call(method, path, body, auth, retry = false)
        }
        // Reached both for non-401 errors and for a 401 whose refresh failed or was not attempted.
        if (code >= 400) throw ApiException(code, friendlyError(text, code))
        return text
    }

    // A string detail is returned as is. An array detail yields its msg values joined by spaces,
    // with Validation failed for an entry lacking msg. Non-JSON text, a non-object body or a
    // missing detail fall back, e.g. code 500 gives Request failed (500).
    private fun friendlyError(text: String, code: Int): String = runCatching {
        val detail = json.parseToJsonElement(text).jsonObject["detail"]
        when (detail) {
            is JsonPrimitive -> detail.content
            is JsonArray -> detail.joinToString(" ") { it.jsonObject["msg"]?.jsonPrimitive?.content ?: "Validation failed" }
            else -> "Request failed ($code)"
        }
    }.getOrDefault("Request failed ($code)")

    suspend fun tryRefresh(): Boolean {
        val rt = refreshToken ?: return false
        return try {
            // auth and retry are both off, so a 401 here raises ApiException instead of starting
            // another refresh.
            val text = call("POST", "/v1/auth/refresh", """{"refresh_token":"$rt"}""", auth = false, retry = false)
            val resp = json.decodeFromString<TokenResponse>(text)
            accessToken = resp.accessToken
            refreshToken = resp.refreshToken
            true
        } catch (e: ApiException) {
            // Only a 401 drops both tokens and signals the invalid session; other HTTP, network or
            // parse failures keep the tokens and just return false.
            if (e.code == 401) { refreshToken = null; accessToken = null; onSessionInvalid() }
            false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun register(email: String, password: String, deviceName: String) =
        authRequest("/v1/auth/register", email, password, deviceName)

    suspend fun login(email: String, password: String, deviceName: String) =
        authRequest("/v1/auth/login", email, password, deviceName)

    private suspend fun authRequest(path: String, email: String, password: String, deviceName: String): TokenResponse {
        val body = json.encodeToString(AuthBody(email, password, deviceName, "android"))
        val text = call("POST", path, body, auth = false)
        val resp = json.decodeFromString<TokenResponse>(text)
        accessToken = resp.accessToken
        refreshToken = resp.refreshToken
        return resp
    }

    suspend fun logout() {
        val rt = refreshToken ?: return
        // Server failures are ignored and local tokens are cleared anyway; when no refresh token
        // is held, nothing is sent or cleared.
        runCatching { call("POST", "/v1/auth/logout", """{"refresh_token":"$rt"}""", auth = false) }
        accessToken = null
        refreshToken = null
    }

    suspend fun me(): MeResponse = json.decodeFromString(call("GET", "/v1/me"))

    suspend fun push(body: SyncPushBody): SyncPushResponse {
        val text = call("POST", "/v1/sync/push", json.encodeToString(body))
        return json.decodeFromString(text)
    }

    suspend fun pull(since: Long, excludeDevice: String?): SyncPullResponse {
        // excludeDevice is appended only when non-null, e.g. since 42 and device d1 give
        // /v1/sync/pull?since=42&excludeDevice=d1.
        val exclude = excludeDevice?.let { "&excludeDevice=$it" } ?: ""
        val text = call("GET", "/v1/sync/pull?since=$since$exclude")
        return json.decodeFromString(text)
    }
}
