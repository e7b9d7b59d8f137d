/*
 * Renders the review step as a Compose screen driven by the view model's review queue. Each new
 * queue value recomposes the screen: an empty queue shows a caught-up message, otherwise only the
 * head item is shown in a card whose four buttons pass it back to the view model. The screen never
 * changes the queue itself; what each button does to it is up to the view model.
 */
package com.garritra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One card at a time: only the first thought in the review queue is shown,
 * with buttons for deciding what to do with it.
 */
@Composable
fun ReviewScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // Because collectAsState is called with no initial value, reviewQueue is a StateFlow, and each
    // new list it holds recomposes this screen.
    val reviews by vm.reviewQueue.collectAsState()
    Column(modifier.fillMaxSize().padding(16.dp)) {
        Text("Action Review", style = MaterialTheme.typography.titleLarge)
        Text(
            if (reviews.isEmpty()) "You're all caught up." else "${reviews.size} to clarify",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 12.dp),
        )

        // The empty branch fills the remaining space and centres its message.
        if (reviews.isEmpty()) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("🎉", style = MaterialTheme.typography.displayMedium)
                Text(
                    "No open loops to review right now.\nCapture keeps working — new actionable thoughts show up here.",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Returns from the Column's content lambda only, so first() below never runs on an
            // empty list, where it would throw NoSuchElementException.
            return@Column
        }

        val thought = reviews.first()
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // The heading falls back to body when title is null or blank; for example, title "
                // " with body "Call back" shows "Call back" as the heading.
                Text(thought.title?.takeIf { it.isNotBlank() } ?: thought.body, style = MaterialTheme.typography.titleMedium)
                // The body is shown as a second line only when a non-blank title was used as the
                // heading, the body is not blank, and it differs from the title, so identical
                // title and body appear once.
                if (!thought.title.isNullOrBlank() && thought.body.isNotBlank() && thought.body != thought.title) {
                    Text(thought.body, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 6.dp))
                }
                Text(
                    "Is this actionable?",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
                )
                // FlowRow wraps the buttons onto further rows when the width is too narrow,
                // keeping 8dp gaps both ways.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each button hands the thought captured in this composition to a different
                    // view model action; this one alone is a filled Button, the rest are outlined.
                    Button(onClick = { vm.makeTask(thought) }) { Text("Yes — turn into task") }
                    OutlinedButton(onClick = { vm.markDone(thought) }) { Text("It's done") }
                    OutlinedButton(onClick = { vm.followUp(thought) }) { Text("Follow up later") }
                    OutlinedButton(onClick = { vm.dismissAction(thought) }) { Text("Not action — keep as note") }
                }
            }
        }
    }
}
