/*
 * A Compose screen for writing a short entry, tagging it with one of the capture types, and
 * handing both to the view model. Every keystroke is saved as a draft, and the draft is loaded
 * back when the screen first appears. Below the input, up to ten non-archived thoughts from the
 * view model are listed. TypePicker is a read-only dropdown whose choice is held in the screen's
 * state.
 */
package com.garritra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The order here is the order of the menu. Values stay lowercase when passed to capture; capitals
 * are added only for display.
 */
val CAPTURE_TYPES = listOf("thought", "task", "idea", "memory", "event", "journal", "question", "reference")

@Composable
fun CaptureScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    var text by remember { mutableStateOf("") }
    // Starts at the first entry of CAPTURE_TYPES and is not reset after a capture, so the last
    // chosen type carries over.
    var type by remember { mutableStateOf("thought") }
    val thoughts by vm.thoughts.collectAsState()
    val requester = remember { FocusRequester() }
    // Runs once when the screen enters composition. The loaded draft replaces whatever text holds
    // at that moment, then focus is requested after a 400 ms wait.
    LaunchedEffect(Unit) {
        text = vm.loadDraft()
        delay(400)
        runCatching { requester.requestFocus() }
    }
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; vm.saveDraft(it) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).focusRequester(requester),
            placeholder = { Text("Capture a thought") },
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            TypePicker(type, onPick = { type = it }, modifier = Modifier.weight(1f))
            // After capturing, only the text is cleared and the type stays. The button is disabled
            // for blank input, so a text of only spaces cannot be captured.
            Button(onClick = { vm.capture(text, type); text = ""; runCatching { requester.requestFocus() } },
                enabled = text.isNotBlank()) { Text("Capture") }
        }
        Spacer(Modifier.height(18.dp))
        Text("RECENTLY CAPTURED", style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))
        LazyColumn {
            // Filtering comes before take. If the first three thoughts are archived, rows four to
            // thirteen are shown. Keys must be unique ids, because LazyColumn rejects duplicate
            // keys.
            items(thoughts.filter { !it.archived }.take(10), key = { it.id }) { t -> ThoughtRow(t, vm) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TypePicker(value: String, onPick: (String) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // The field is read-only and ignores edits, so the value changes only through onPick.
        // "task" is shown as "Task".
        OutlinedTextField(
            value = value.replaceFirstChar { it.uppercase() },
            onValueChange = {},
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            CAPTURE_TYPES.forEach { c -> DropdownMenuItem(text = { Text(c.replaceFirstChar { it.uppercase() }) }, onClick = { onPick(c); expanded = false }) }
        }
    }
}
