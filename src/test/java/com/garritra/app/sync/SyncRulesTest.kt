/*
 * Calls app.sync.syncNow directly against SyncServer to check pull paging, a failed push, token
 * rotation, and how ApiClient turns error replies into messages. Each test starts from FreshApp's
 * cleared preferences. Where it needs a session, it signs in by storing a registered session
 * itself.
 */
package com.garritra.app.sync

import com.garritra.app.FreshApp
import com.garritra.app.R
import com.garritra.app.app
import com.garritra.app.data.ThoughtPayload
import com.garritra.app.data.payloadJson
import com.garritra.app.net.ApiClient
import com.garritra.app.net.SyncChangeOut
import com.garritra.app.net.SyncPushBody
import com.garritra.app.startServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    @get:Rule val fresh = FreshApp()

    /** Signs the app in as AppViewModel.authenticate does. */
    private suspend fun signIn() {
        val tokens = app.api.register("dee@example.org", "long enough", "phone")
        app.prefs.setSession(tokens.refreshToken, "dee@example.org", tokens.deviceId)
    }

    @Test fun pullFollowsPagesAndStoresTheLastCursor() = runBlocking {
        // Pages of 2 make five changes arrive as 2, 2 and 1, so syncNow must follow hasMore to the
        // last page.
        val server = startServer(pageSize = 2)
        try {
            signIn()
            val tablet = ApiClient(app.getString(R.string.api_base_url))
            // The tablet's separate device id keeps its pushes in the phone's pull, which excludes
            // the phone's own id.
            val device = tablet.login("dee@example.org", "long enough", "tablet").deviceId
            val changes = (1..5).map {
                val payload = payloadJson.encodeToJsonElement(ThoughtPayload("t$it", body = "note $it", updatedAt = 5)).jsonObject
                SyncChangeOut("thought", "t$it", "upsert", payload, 5)
            }
            val pushed = tablet.push(SyncPushBody(device, changes))
            assertEquals(SyncState.SYNCED, app.sync.syncNow())
            assertEquals(5, app.repo.exportAll().size)
            // The stored cursor must equal the push's final cursor, which is 5 here because these
            // are the server's only changes.
            assertEquals(pushed.cursor, app.prefs.cursor())
        } finally {
            server.stop()
        }
    }

    @Test fun failedPushLeavesTheOutboxAndCursor() = runBlocking {
        // Registers while the server runs and then stops it, so the sync that follows has a
        // session but no server to reach.
        startServer().apply { signIn() }.stop()
        app.repo.capture("pay the rent", "task")
        assertEquals(SyncState.ERROR, app.sync.syncNow())
        // The unsent capture stays queued, and the cursor stays at its start value, 0.
        assertEquals(1, app.repo.pendingCount.first())
        assertEquals(0L, app.prefs.cursor())
    }

    @Test fun refreshTokenRotatedBeforeAFailureIsStored() = runBlocking {
        // A negative lifetime makes every access token expired as soon as it is issued, so each
        // call that needs one fails after a refresh has already rotated the refresh token.
        val server = startServer(accessTtlMs = -1)
        try {
            signIn()
            val signedInWith = app.prefs.refreshToken()
            app.repo.capture("pay the rent", "task")
            assertEquals(SyncState.ERROR, app.sync.syncNow())
            // The rotated token must reach prefs even though the sync ends in ERROR. Otherwise the
            // stored token would be one the server no longer accepts.
            assertNotEquals(signedInWith, app.prefs.refreshToken())
            assertEquals(app.api.refreshToken, app.prefs.refreshToken())
        } finally {
            server.stop()
        }
    }

    @Test fun errorsShowTheServersMessageOrTheCode() = runBlocking {
        // The local HttpServer answers successive requests in this order, one reply each.
        val replies = ArrayDeque(listOf(
            422 to """{"detail":[{"msg":"email is invalid"},{"msg":"password is too weak"}]}""",
            502 to "<html>bad gateway</html>",
        ))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = replies.removeFirst()
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val api = ApiClient("http://127.0.0.1:${server.address.port}")
            val login = suspend { runCatching { api.login("ed@example.org", "long enough", "phone") }.exceptionOrNull()?.message }
            // A 422 reply with a list of detail entries becomes their msg values joined by spaces.
            assertEquals("email is invalid password is too weak", login())
            // A body that is not JSON falls back to a message with the status code.
            assertEquals("Request failed (502)", login())
        } finally {
            server.stop(0)
        }
    }
}
