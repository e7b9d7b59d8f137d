/*
 * Launches MainActivity with a share intent and QuickCaptureActivity directly, and checks what
 * each stores and which source it records. The empty compose rule is used because each test starts
 * its own activity through ActivityScenario.
 */
package com.garritra.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareAndQuickCaptureTest {
    @get:Rule(order = 0) val clean = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun stored() = runBlocking { app.repo.exportAll() }

    @Test fun sharedTextIsCaptured() {
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://example.org/article")
        ActivityScenario.launch<MainActivity>(share).use {
            rule.waitForText("Captured from share ✓")
            // Shared text is stored with source "shared" and its body unchanged.
            assertEquals("shared" to "https://example.org/article", stored().single().let { it.source to it.body })
        }
    }

    /** Starts QuickCaptureActivity, types, presses the button; the host then destroys the finished screen. */
    private fun quickCapture(text: String, press: String) {
        val scenario = ActivityScenario.launch(QuickCaptureActivity::class.java)
        var screen: Activity? = null
        scenario.onActivity { screen = it }
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.button(press).performClick()
        // Both buttons must finish the activity at once. For Save, the store happens after that,
        // and the caller waits for it.
        assertTrue(screen!!.isFinishing)
        scenario.close()
    }

    @Test fun quickCaptureSavesAfterClosing() {
        quickCapture("  buy stamps \n", "Save")
        val until = System.currentTimeMillis() + 5_000
        // Runs the main looper until the save lands or 5 seconds pass, since the save completes
        // only after the screen has closed.
        while (stored().isEmpty() && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
        assertEquals("widget" to "buy stamps", stored().single().let { it.source to it.body })
        // The confirmation arrives as a toast, since the screen is already gone.
        assertEquals("Captured ✓", ShadowToast.getTextOfLatestToast())
    }

    @Test fun quickCaptureCancelStoresNothing() {
        quickCapture("never mind", "Cancel")
        assertTrue(stored().isEmpty())
    }
}
