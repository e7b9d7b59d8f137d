/*
 * Checks capture, draft keeping, inbox actions and review through MainActivity's UI, then reads
 * back what the repository stored with exportAll. Some tests seed data by calling app.repo
 * directly and then wait for the screen to show it, since the UI does not pick it up at once.
 * FreshApp runs before the activity rule, so every test starts with cleared preferences.
 */
package com.garritra.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import com.garritra.app.data.TBDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val clean = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun stored() = runBlocking { app.repo.exportAll() }

    @Test fun opensOnFourTabs() {
        listOf("Capture", "Inbox", "Review", "Account").forEach { rule.tab(it).assertIsDisplayed() }
        rule.onNodeWithText("RECENTLY CAPTURED").assertIsDisplayed()
    }

    @Test fun captureStoresTrimmedThoughtOfPickedType() {
        // Whitespace alone must leave Capture disabled. The next input is appended to it, and the
        // stored body is expected trimmed to "call the bank".
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.button("Capture").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("call the bank  ")
        // Switches the capture type shown as Thought to Task before capturing.
        rule.onNodeWithText("Thought").performClick()
        rule.onNodeWithText("Task").performClick()
        rule.button("Capture").performClick()
        rule.waitForText("Captured ✓")
        rule.waitForText("call the bank")
        val t = stored().single()
        assertEquals("call the bank", t.body)
        assertEquals("task", t.captureType)
        // "call the bank" starts with "call", which looksActionable accepts.
        assertTrue(t.probablyActionable)
        rule.onNodeWithText("1", useUnmergedTree = true).assertIsDisplayed()   // the Review tab's badge
        // After a capture, the input field is expected to be empty again.
        rule.onNode(hasSetTextAction() and hasText("")).assertIsDisplayed()
    }

    @Test fun draftComesBack() {
        rule.onNode(hasSetTextAction()).performTextInput("half a thought")
        rule.tab("Inbox").performClick()
        rule.tab("Capture").performClick()
        // The draft comes back asynchronously, so the test polls rather than asserting at once.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText("half a thought")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun inboxPinsArchivesAndDeletes() {
        runBlocking { app.repo.capture("read the essay", "idea") }
        rule.tab("Inbox").performClick()
        rule.waitForText("read the essay")
        rule.onNodeWithContentDescription("Pin").performClick()
        rule.onNodeWithText("Pinned").performClick()
        // The test waits for both the row under Pinned and the stored flag, since neither is
        // guaranteed right after the click.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("read the essay").fetchSemanticsNodes().isNotEmpty() && stored().single().pinned }
        rule.onNodeWithContentDescription("Archive").performClick()
        rule.waitForText("Nothing here yet.")
        rule.onNodeWithText("Archived").performClick()
        rule.waitForText("read the essay")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.waitForText("Nothing here yet.")
        listOf("All", "Tasks", "Pinned").forEach {
            rule.onNodeWithText(it).performClick()
            rule.onNodeWithText("read the essay").assertDoesNotExist()
        }
        // Opens the same database file a second time to read the outbox table directly.
        val db = Room.databaseBuilder(app, TBDatabase::class.java, "thoughts.db").build()
        // The outbox entry is written after the row that hides the thought.
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { db.outbox().batch(100) }.last().operation == "delete" }
    }

    @Test fun reviewActionsTakeTheCardOutOfTheQueue() {
        val actions = listOf("Yes — turn into task", "It's done", "Follow up later", "Not action — keep as note")
        // Each label gets its own fresh "call the plumber" thought, and its card must leave the
        // queue before the next one is captured. The four results can then be compared side by
        // side.
        val results = actions.map { label ->
            val t = runBlocking { app.repo.capture("call the plumber", "thought") }
            rule.tab("Review").performClick()
            rule.waitForText(label)
            rule.button(label).performClick()
            rule.waitForText("You're all caught up.")
            stored().single { it.id == t.id }
        }
        assertEquals("task" to "task", results[0].actionState to results[0].captureType)
        assertTrue(results[1].actionState == "done" && results[1].doneAt != null)
        // "Follow up later" is expected to set followUpAt about a day ahead. The range allows up
        // to an hour below 24 hours for the time the test takes.
        val ahead = results[2].followUpAt!! - System.currentTimeMillis()
        assertTrue(results[2].actionState == "follow_up" && ahead in 23 * 3600_000L..24 * 3600_000L)
        // "Keep as note" also clears probablyActionable.
        assertTrue(results[3].actionState == "dismissed" && !results[3].probablyActionable)
    }
}
