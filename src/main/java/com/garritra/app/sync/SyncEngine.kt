package com.garritra.app.sync

import com.garritra.app.data.Prefs
import com.garritra.app.data.Repository
import com.garritra.app.data.TBDatabase
import com.garritra.app.data.ThoughtPayload
import com.garritra.app.data.payloadJson
import com.garritra.app.net.ApiClient
import com.garritra.app.net.SyncChangeOut
import com.garritra.app.net.SyncPushBody
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** Drains the outbox -> push, then pages pull until hasMore=false,
 * persisting the cursor only after the final page. Remote changes are applied by the
 * repository via applyRemote. Serialized with a mutex. */
class SyncEngine(
    private val db: TBDatabase,
    private val repo: Repository,
    private val prefs: Prefs,
    private val api: ApiClient,
) {
    private val mutex = Mutex()

    suspend fun syncNow(): SyncState = mutex.withLock {
        // Without a stored refresh token the app runs local-only
        prefs.refreshToken() ?: return SyncState.LOCAL
        // Fills the client token only when it has none, so a newer in-memory token is not
        // overwritten.
        api.refreshToken = api.refreshToken ?: prefs.refreshToken()
        return try {
            val deviceId = prefs.deviceId()
            // push
            while (true) {
                val batch = db.outbox().batch(200)
                if (batch.isEmpty()) break
                // A payload that is not a JSON object throws here and ends in ERROR.
                val out = batch.map {
                    SyncChangeOut(
                        entityType = it.entityType,
                        entityId = it.entityId,
                        operation = it.operation,
                        payload = payloadJson.parseToJsonElement(it.payload) as JsonObject,
                        clientUpdatedAt = it.clientUpdatedAt,
                    )
                }
                api.push(SyncPushBody(deviceId, out))
                // Rows leave the outbox only after push returns; if it throws, the same batch is
                // resent next sync.
                db.outbox().remove(batch.map { it.id })
            }
            // pull — persist cursor only after the final page
            var cursor = prefs.cursor()
            while (true) {
                val page = api.pull(cursor, deviceId)
                for (remote in page.changes) {
                    // Other entity types are ignored but also passed by the cursor.
                    if (remote.entityType == "thought") {
                        // An undecodable thought is skipped, yet the cursor still moves past it.
                        val p = runCatching {
                            payloadJson.decodeFromJsonElement(ThoughtPayload.serializer(), remote.payload)
                        }.getOrNull() ?: continue
                        repo.applyRemote(p.copy(id = remote.entityId), remote.operation == "delete", remote.clientUpdatedAt)
                    }
                }
                cursor = page.cursor
                if (!page.hasMore) break
            }
            // Stored only after the last page, so a failure mid-pull leaves the old cursor and the
            // next sync fetches those pages again.
            prefs.setCursor(cursor)
            SyncState.SYNCED
        } catch (e: CancellationException) {
            // A newer scheduleSync cancelled this run; it reports no state of its own.
            throw e
        } catch (e: Exception) {
            SyncState.ERROR
        } finally {
            // Keep the stored refresh token in step with the client's current one, also when a
            // later step failed after a refresh had rotated it.
            withContext(NonCancellable) { api.refreshToken?.let { prefs.setRefreshToken(it) } }
        }
    }
}
