/*
 * Lists stored thoughts in the inbox tab, filtered in memory by a row of chips, with per-row
 * buttons that write changes back through AppViewModel. The whole list comes from vm.thoughts, and
 * the filter is applied again on each recomposition. A pin or archive that the view model stores
 * and emits again therefore moves the row between filters without any extra state here.
 */
package com.garritra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garritra.app.data.Thought

/** All thoughts under one chosen filter, each as a ThoughtRow. */
@Composable
fun InboxScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // The chosen filter lives only in this composition, not in the view model.
    var filter by remember { mutableStateOf(Filter.All) }
    val thoughts by vm.thoughts.collectAsState()
    // Archived thoughts appear only under Archived. Tasks accepts either a "task" action state or
    // a "task" capture type, so a thought captured as a thought and later turned into a task still
    // counts.
    val shown = thoughts.filter {
        when (filter) {
            Filter.All -> !it.archived
            Filter.Tasks -> !it.archived && (it.actionState == "task" || it.captureType == "task")
            Filter.Pinned -> it.pinned && !it.archived
            Filter.Archived -> it.archived
        }
    }
    Column(modifier.fillMaxSize().padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Filter.entries.forEach { f ->
                FilterChip(selected = f == filter, onClick = { filter = f }, label = { Text(f.label) })
            }
        }
        // The empty note sits above an empty LazyColumn rather than replacing it.
        if (shown.isEmpty()) {
            Text("Nothing here yet.", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
        }
        LazyColumn {
            // Keying by id keeps each row's Compose state with its own thought when filtering
            // removes rows above it.
            items(shown, key = { it.id }) { t -> ThoughtRow(t, vm) }
        }
    }
}

/** One thought: its headline and type, with pin, archive and delete. */
@Composable
fun ThoughtRow(thought: Thought, vm: AppViewModel) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The headline as ReviewScreen makes it: the title, else the body.
            Text(thought.title?.takeIf { it.isNotBlank() } ?: thought.body, style = MaterialTheme.typography.bodyLarge)
            Text(thought.captureType, style = MaterialTheme.typography.labelSmall)
        }
        // Each button sends a full copy with one flag flipped. The row holds no state of its own,
        // so the icon changes only when the updated thought comes back through vm.thoughts.
        IconButton(onClick = { vm.update(thought.copy(pinned = !thought.pinned)) }) {
            Icon(if (thought.pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (thought.pinned) "Unpin" else "Pin")
        }
        IconButton(onClick = { vm.update(thought.copy(archived = !thought.archived)) }) {
            // The icon and its description name the action a press will take, so an archived
            // thought offers Unarchive.
            Icon(if (thought.archived) Icons.Filled.Unarchive else Icons.Filled.Archive, if (thought.archived) "Unarchive" else "Archive")
        }
        // The whole thought is passed. In the tests it then vanishes from every filter, Archived
        // included.
        IconButton(onClick = { vm.delete(thought) }) { Icon(Icons.Filled.Delete, "Delete") }
    }
}
