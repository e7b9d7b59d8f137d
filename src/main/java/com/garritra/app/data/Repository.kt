package com.garritra.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * All reads and writes go through the local database; every write also lands an
 * outbox entry for the sync engine.
 */
class Repository(private val db: TBDatabase, private val prefs: Prefs) {

    val thoughts: Flow<List<Thought>> = db.thoughts().observeAll()
    val pendingCount: Flow<Int> = db.outbox().observeCount()

    suspend fun capture(
        body: String,
        captureType: String,
        source: String = "typed",
        sourceUri: String? = null,
    ): Thought {
        val now = System.currentTimeMillis()
        val thought = Thought(
            body = body,
            captureType = captureType,
            createdAt = now,
            updatedAt = now,
            source = source,
            sourceUri = sourceUri,
            deviceId = prefs.deviceId(),
            probablyActionable = looksActionable(body),   // phrase match only, no network call
        )
        save(thought)
        return thought
    }

    suspend fun update(thought: Thought) {
        save(thought.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun delete(thought: Thought) {
        // Deletion is a soft tombstone, saved as a "delete" outbox entry so other devices learn of
        // it.
        save(thought.copy(deletedAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis()))
    }

    /** Writes the entity and queues the change for sync. */
    suspend fun save(thought: Thought) {
        // The row and its outbox entry are two separate writes; a failure between them leaves a
        // change that is never queued.
        db.thoughts().upsert(thought)
        db.outbox().add(
            OutboxEntry(
                entityId = thought.id,
                operation = if (thought.deletedAt != null) "delete" else "upsert",
                payload = payloadJson.encodeToString(thought.toPayload()),
                clientUpdatedAt = thought.updatedAt,
            )
        )
    }

    /**
     * Apply a change received from the server. Last-write-wins by `updated_at`:
     * an incoming change older than what we already hold is ignored, so a stale
     * offline device can never resurrect something edited since.
     */
    suspend fun applyRemote(payload: ThoughtPayload, deleted: Boolean, clientUpdatedAt: Long) {
        val current = db.thoughts().byId(payload.id)
        // A strictly newer local copy wins; on an equal timestamp the incoming change overwrites,
        // so equal times resolve to the server's copy.
        if (current != null && current.updatedAt > clientUpdatedAt) return
        val incoming = payload.toEntity()
        // A delete flag with no deletion time on the payload is stamped with the change time, so
        // the row stays a tombstone rather than reappearing.
        db.thoughts().upsert(if (deleted && incoming.deletedAt == null) incoming.copy(deletedAt = clientUpdatedAt) else incoming)
    }

    suspend fun exportAll(): List<Thought> = db.thoughts().allIncludingDeleted()

    /** Import JSON Lines records. Idempotent: an existing id is only replaced by a newer copy. */
    suspend fun importLines(lines: Sequence<String>): Int {
        var imported = 0
        for (line in lines) {
            if (line.isBlank()) continue
            // Lines that fail to parse are skipped instead of aborting the import, so one bad
            // record cannot block the rest.
            val payload = runCatching { payloadJson.decodeFromString<ThoughtPayload>(line) }.getOrNull() ?: continue
            if (payload.id.isBlank()) continue
            val current = db.thoughts().byId(payload.id)
            // Unlike applyRemote, an equal timestamp keeps the local copy, so importing the same
            // file twice imports nothing the second time.
            if (current != null && current.updatedAt >= payload.updatedAt) continue
            // Goes through save, so each imported record is also queued for sync and keeps its own
            // updatedAt.
            save(payload.toEntity())
            imported++
        }
        return imported
    }
}
