package com.garritra.app

import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garritra.app.data.dataStore
import com.garritra.stub.SyncServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

val app: TBApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric builds a new Application for each test in one process, but DataStore and the default
 * ViewModel factory keep the first one's: each test starts with cleared preferences and no cached factory.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        runBlocking { app.dataStore.edit { it.clear() } }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** The stand-in server on the port of the app's own api_base_url setting. */
fun startServer(accessTtlMs: Long = 60_000, pageSize: Int = 100) =
    SyncServer(Uri.parse(app.getString(R.string.api_base_url)).port, accessTtlMs, pageSize)

fun ComposeTestRule.tab(name: String) = onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
fun ComposeTestRule.button(name: String) = onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
fun ComposeTestRule.waitForText(text: String) = waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
