/*
 * Stand-in for the app's sync server, which can't be had here. It keeps users, tokens and changes in
 * memory and answers exactly the calls net/ApiClient.kt makes, with the app's own wire classes.
 * Start it alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.garritra.stub.SyncServerKt
 */
package com.garritra.stub

import com.garritra.app.net.MeResponse
import com.garritra.app.net.SyncChangeResult
import com.garritra.app.net.SyncPullResponse
import com.garritra.app.net.SyncPushBody
import com.garritra.app.net.SyncPushResponse
import com.garritra.app.net.SyncRecordIn
import com.garritra.app.net.TokenResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SyncServer(port: Int = 8765, private val accessTtlMs: Long = 15 * 60_000L, private val pageSize: Int = 100) {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class User(val id: String, val email: String, val password: String)
    private class Session(val user: User, val deviceId: String, val expiresAt: Long = 0)
    private class Change(val cursor: Long, val userId: String, val deviceId: String?, val record: SyncRecordIn)

    private val json = Json { ignoreUnknownKeys = true }
    private val users = mutableMapOf<String, User>()
    private val devices = mutableMapOf<Pair<String, String>, String>()
    private val accessTokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Session>()
    private val changes = mutableListOf<Change>()
    private var cursor = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex.requestMethod, ex.requestURI.path, ex)
        } catch (e: Fail) {
            e.code to json.encodeToString(buildJsonObject { put("detail", e.message) })
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, ex: HttpExchange): String {
        val text = ex.requestBody.readBytes().decodeToString()
        fun field(name: String) = runCatching { json.parseToJsonElement(text).jsonObject[name]!!.jsonPrimitive.content }
            .getOrElse { throw Fail(422, "Missing field $name") }
        return when ("$method $path") {
            "POST /v1/auth/register" -> {
                val email = field("email").lowercase()
                if ("@" !in email) throw Fail(422, "Invalid email address")
                if (field("password").length < 8) throw Fail(422, "Password too short")
                if (email in users) throw Fail(409, "Email already registered")
                val user = User(UUID.randomUUID().toString(), email, field("password")).also { users[email] = it }
                issue(user, device(user, field("device_name")))
            }
            "POST /v1/auth/login" -> {
                val user = users[field("email").lowercase()]?.takeIf { it.password == field("password") }
                    ?: throw Fail(401, "Invalid email or password")
                issue(user, device(user, field("device_name")))
            }
            "POST /v1/auth/refresh" -> {
                // A refresh token is good once: using it hands out a new pair.
                val session = refreshTokens.remove(field("refresh_token")) ?: throw Fail(401, "Invalid refresh token")
                issue(session.user, session.deviceId)
            }
            "POST /v1/auth/logout" -> {
                refreshTokens.remove(field("refresh_token"))
                "{}"
            }
            "GET /v1/me" -> authed(ex).user.let { json.encodeToString(MeResponse(it.id, it.email, "free")) }
            "POST /v1/sync/push" -> {
                val session = authed(ex)
                val push = runCatching { json.decodeFromString<SyncPushBody>(text) }.getOrElse { throw Fail(422, "Invalid body") }
                val results = push.changes.map {
                    changes += Change(++cursor, session.user.id, push.deviceId ?: session.deviceId,
                        SyncRecordIn(it.entityType, it.entityId, it.operation, it.payload, it.clientUpdatedAt))
                    SyncChangeResult(it.entityType, it.entityId, "applied")
                }
                json.encodeToString(SyncPushResponse(results, cursor))
            }
            "GET /v1/sync/pull" -> {
                val session = authed(ex)
                val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val since = query["since"]?.toLongOrNull() ?: 0L
                val after = changes.filter {
                    it.cursor > since && it.userId == session.user.id && it.deviceId != query["excludeDevice"]
                }
                val page = after.take(pageSize)
                val hasMore = after.size > pageSize
                json.encodeToString(SyncPullResponse(if (hasMore) page.last().cursor else cursor, page.map { it.record }, hasMore))
            }
            else -> throw Fail(404, "Not found")
        }
    }

    /** One device id per user and device name. */
    private fun device(user: User, name: String) = devices.getOrPut(user.id to name) { UUID.randomUUID().toString() }

    private fun issue(user: User, deviceId: String): String {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Session(user, deviceId, System.currentTimeMillis() + accessTtlMs)
        refreshTokens[refresh] = Session(user, deviceId)
        return json.encodeToString(TokenResponse(access, refresh, deviceId))
    }

    private fun authed(ex: HttpExchange): Session {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = accessTokens[token] ?: throw Fail(401, "Not authenticated")
        if (session.expiresAt < System.currentTimeMillis()) throw Fail(401, "Token expired")
        return session
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    SyncServer(port)
    println("Stand-in sync server on http://127.0.0.1:$port")
}
