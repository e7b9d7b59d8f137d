/*
 * Builds the app's root layout: a scaffold with a four-tab bottom navigation bar, a snackbar host
 * and a content area that switches screens by the selected tab. The selected tab is local
 * remembered state, starting on Capture. The view model supplies two streams: a toast message,
 * shown as a snackbar and then cleared, and a review queue whose size badges the Review tab. Every
 * screen receives the same view model and a modifier carrying the scaffold's inner padding.
 */
package com.garritra.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun MainScreen(vm: AppViewModel) {
    var tab by remember { mutableStateOf(Tab.Capture) }
    val snack = remember { SnackbarHostState() }
    val toast by vm.toast.collectAsState()
    val review by vm.reviewQueue.collectAsState()

    // The effect restarts each time the toast value changes. showSnackbar suspends until the
    // snackbar is dismissed, then the toast is reset to null so that posting the same text again
    // counts as a new value. The run triggered by null does nothing.
    LaunchedEffect(toast) {
        toast?.let {
            snack.showSnackbar(it)
            vm.toast.value = null
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snack) },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == Tab.Capture,
                    onClick = { tab = Tab.Capture },
                    icon = { Icon(Icons.Default.Edit, "Capture") },
                    label = { Text("Capture") },
                )
                NavigationBarItem(
                    selected = tab == Tab.Inbox,
                    onClick = { tab = Tab.Inbox },
                    icon = { Icon(Icons.Default.Inbox, "Inbox") },
                    label = { Text("Inbox") },
                )
                NavigationBarItem(
                    selected = tab == Tab.Review,
                    onClick = { tab = Tab.Review },
                    icon = {
                        BadgedBox(badge = { if (review.isNotEmpty()) Badge { Text("${review.size}") } }) {
                            Icon(Icons.Default.Lightbulb, "Review")
                        }
                    },
                    label = { Text("Review") },
                )
                NavigationBarItem(
                    selected = tab == Tab.Account,
                    onClick = { tab = Tab.Account },
                    icon = { Icon(Icons.Default.AccountCircle, "Account") },
                    label = { Text("Account") },
                )
            }
        },
    ) { padding ->
        val mod = Modifier.padding(padding)
        // Applying the scaffold padding keeps each screen's content clear of the bottom bar.
        when (tab) {
            Tab.Capture -> CaptureScreen(vm, mod)
            Tab.Inbox -> InboxScreen(vm, mod)
            Tab.Review -> ReviewScreen(vm, mod)
            Tab.Account -> AccountScreen(vm, mod)
        }
    }
}
