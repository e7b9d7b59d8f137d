/*
 * Shows a one-field Compose form that saves a typed thought and closes itself. Save trims the
 * text; if anything is left, it launches a coroutine on the process-wide scope that passes the
 * text to app.repo.capture with fixed tags and then calls app.sync.syncNow. It then shows a toast
 * and finishes. The text lives in remembered state, read by both the field and the Save button's
 * enabled flag. A focus requester attached to the field is asked for focus after a short delay.
 */
package com.garritra.app

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.garritra.app.ui.TBTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Quick capture screen: one text field that saves a thought and triggers a sync. */
class QuickCaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the running application object is a TBApplication. It is read
        // once here, so the save lambda reuses it.
        val app = application as TBApplication
        setContent {
            TBTheme {
                // remember keeps the typed text across recompositions, but not across a
                // configuration change that recreates the activity.
                val text = remember { mutableStateOf("") }
                val focus = remember { FocusRequester() }
                val context = LocalContext.current

                fun save(send: Boolean) {
                    // For example, "  buy milk \n" is stored as "buy milk". Whitespace-only input
                    // trims to empty, so nothing is stored.
                    val t = text.value.trim()
                    if (t.isNotEmpty()) {
                        // Capture runs before the sync inside one coroutine, so the sync sees the
                        // new entry. The process's scope outlives this activity, so finish() below
                        // does not cancel the save.
                        ProcessLifecycleOwner.get().lifecycleScope.launch {
                            app.repo.capture(t, "thought", "widget")
                            app.sync.syncNow()
                        }
                        // The toast appears as soon as the coroutine is launched, before capture
                        // or sync has finished.
                        Toast.makeText(context, "Captured ✓", Toast.LENGTH_SHORT).show()
                    }
                    // The activity closes in both branches, whether or not anything was stored.
                    finish()
                }

                Surface {
                    Column(Modifier.fillMaxWidth().padding(20.dp)) {
                        Text("Capture a thought")
                        Spacer(Modifier.height(10.dp))
                        // Each keystroke writes to text, which recomposes the button below.
                        OutlinedTextField(
                            value = text.value,
                            onValueChange = { text.value = it },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp)
                                .focusRequester(focus),
                            placeholder = { Text("What's on your mind?") },
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // isNotBlank keeps Save disabled for whitespace-only text, so save
                            // normally reaches the non-empty branch.
                            Button(onClick = { save(false) }, enabled = text.value.isNotBlank()) { Text("Save") }
                            // Cancel closes without touching the repository or the sync.
                            OutlinedButton(onClick = { finish() }) { Text("Cancel") }
                        }
                    }
                }
                // Give the window a moment to attach before requesting focus
                LaunchedEffect(Unit) { delay(250); runCatching { focus.requestFocus() } }
            }
        }
    }
}
