/*
 * Drives MainActivity's Account, Capture and Inbox tabs against SyncServer to check three things:
 * input checks at sign-up, a push and pull round trip with a second client, and token refresh. The
 * rule orders put FreshApp before the activity rule, so preferences are cleared before
 * MainActivity starts. A test that starts a server keeps it in server, so stopServer frees the
 * port after the test whether it passed or failed.
 */
package com.garritra.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garritra.app.data.ThoughtPayload
import com.garritra.app.data.payloadJson
import com.garritra.app.net.ApiClient
import com.garritra.app.net.SyncChangeOut
import com.garritra.app.net.SyncPushBody
import com.garritra.stub.SyncServer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private var server: SyncServer? = null

    @After fun stopServer() { server?.stop() }

    /**
     * Both fields are cleared before typing because the form keeps the text of an earlier attempt
     * in the same test.
     */
    private fun authenticate(email: String, password: String, press: String) {
        rule.tab("Account").performClick()
        rule.onNodeWithText("Email").apply { performTextClearance(); performTextInput(email) }
        rule.onNodeWithText("Password").apply { performTextClearance(); performTextInput(password) }
        rule.button(press).performClick()
    }

    @Test fun accountRefusesBadInputRegistersAndSignsOut() {
        // The first two attempts run with no server listening, so these two messages must come
        // from checks in the app itself.
        authenticate("not-an-email", "long enough", "Create account")
        rule.waitForText("Please enter a valid email address.")
        authenticate("ann@example.org", "short", "Create account")
        rule.waitForText("Password must be at least 8 characters.")
        server = startServer()
        authenticate("ann@example.org", "long enough", "Create account")
        rule.waitForText("Signed in as ann@example.org")
        rule.button("Log out").performClick()
        rule.waitForText("Sign in")
        // The account still exists on the server, so a wrong password gets the server's 401 reply
        // "Invalid email or password".
        authenticate("ann@example.org", "wrong password", "Sign in")
        rule.waitForText("Invalid email or password")
    }

    @Test fun syncPushesCapturesAndPullsOtherDevicesChanges() {
        server = startServer()
        authenticate("bo@example.org", "long enough", "Create account")
        rule.waitForText("Sync: synced")
        rule.tab("Capture").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("email the landlord")
        rule.button("Capture").performClick()
        rule.tab("Account").performClick()
        // One capture leaves one pending change until the debounced sync pushes it.
        rule.waitForText("1 changes waiting to sync")
        // The capture schedules its debounced sync only after it has stored the draft: step the
        // main looper's clock until that sync has run.
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            rule.onAllNodesWithText("0 changes waiting to sync").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(0, runBlocking { app.repo.pendingCount.first() })

        // A second ApiClient acts as another device. Logging in under the device name "tablet"
        // gives it its own device id, and its pull, which excludes that id, sees the phone's
        // change.
        val tablet = ApiClient(app.getString(R.string.api_base_url))
        val device = runBlocking { tablet.login("bo@example.org", "long enough", "tablet") }.deviceId
        // payload["body"] prints as a quoted JSON string, so trim removes the quotes.
        assertEquals(listOf("email the landlord"), runBlocking { tablet.pull(0, device) }.changes.map { it.payload["body"].toString().trim('"') })
        val now = System.currentTimeMillis()
        val payload = payloadJson.encodeToJsonElement(ThoughtPayload("from-tablet", body = "water the plants", createdAt = now, updatedAt = now)).jsonObject
        // The push reply carries the server's cursor after this change, and the app's stored
        // cursor must reach that value once the app has pulled it.
        val pushed = runBlocking { tablet.push(SyncPushBody(device, listOf(SyncChangeOut("thought", "from-tablet", "upsert", payload, now)))) }
        rule.button("Sync now").performClick()
        rule.tab("Inbox").performClick()
        rule.waitForText("water the plants")
        // waitForIdle runs the main looper, where the sync resumes to store the cursor.
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { app.prefs.cursor() } == pushed.cursor }
    }

    @Test fun expiredTokenIsRefreshedAndRejectedRefreshSignsOut() {
        // Access tokens last 300 ms, so each 400 ms sleep below lets the current one expire.
        server = startServer(accessTtlMs = 300)
        authenticate("cy@example.org", "long enough", "Create account")
        rule.waitForText("Sync: synced")
        val used = app.api.refreshToken
        Thread.sleep(400)
        // After the expiry, me() can succeed only by refreshing. SyncServer hands out a new
        // refresh token on every refresh, so the held one must have changed.
        assertEquals("cy@example.org", runBlocking { app.api.me() }.email)
        assertNotEquals(used, app.api.refreshToken)
        // Putting back the refresh token that was already used makes the next refresh fail,
        // because the server accepts each refresh token once. The app is then expected to clear
        // the session and show the sign-in form.
        app.api.refreshToken = used
        Thread.sleep(400)
        rule.button("Sync now").performClick()
        rule.waitForText("Sign in")
    }
}
