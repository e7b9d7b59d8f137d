/*
 * Checks the Repository's rules for import, remote changes and export, plus looksActionable, on
 * the app's own repository.
 */
package com.garritra.app.data

import com.garritra.app.FreshApp
import com.garritra.app.app
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule val fresh = FreshApp()

    private fun line(id: String, body: String, updatedAt: Long) =
        payloadJson.encodeToString(ThoughtPayload(id = id, body = body, createdAt = 1, updatedAt = updatedAt))

    @Test fun importSkipsBadLinesTakesOnlyNewerAndExportKeepsDeleted() = runBlocking {
        // Of these four lines, the malformed one and the blank one are skipped, so two thoughts
        // are imported. The same lines imported again give 0, because neither is newer than what
        // is stored.
        val lines = sequenceOf(line("a", "first", 10), "{not json", "   ", line("b", "second", 10))
        assertEquals(2, app.repo.importLines(lines))
        assertEquals(0, app.repo.importLines(lines))
        // Only a is newer (11 over 10); b at 9 loses to the stored 10, so the count is 1.
        assertEquals(1, app.repo.importLines(sequenceOf(line("a", "edited", 11), line("b", "older", 9))))
        // After delete, exportAll still returns b, now with deletedAt set.
        app.repo.delete(app.repo.exportAll().single { it.id == "b" })
        val all = app.repo.exportAll().associateBy { it.id }
        assertEquals("edited" to "second", all.getValue("a").body to all.getValue("b").body)
        assertNotNull(all.getValue("b").deletedAt)
    }

    @Test fun applyRemoteKeepsNewerLocalCopyAndStampsDeletes() = runBlocking {
        app.repo.importLines(sequenceOf(line("a", "local", 20)))
        // The remote copy at 10 loses to the local one at 20.
        app.repo.applyRemote(ThoughtPayload(id = "a", body = "stale", updatedAt = 10), deleted = false, clientUpdatedAt = 10)
        assertEquals("local", app.repo.exportAll().single().body)
        app.repo.applyRemote(ThoughtPayload(id = "a", body = "gone", updatedAt = 30), deleted = true, clientUpdatedAt = 30)
        // A remote delete keeps the row and stamps deletedAt with the change's time, 30 here.
        assertEquals(30L, app.repo.exportAll().single().deletedAt)
    }

    @Test fun questionsAndVerbsInsideWordsAreNotActionable() {
        assertTrue(looksActionable("Buy milk on the way home"))
        assertFalse(looksActionable("call mom?"))
        assertFalse(looksActionable("the remake was better"))
    }
}
