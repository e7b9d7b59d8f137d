/*
 * Draws the account tab from AppViewModel's state flows: a signed-in panel with sync state,
 * pending count and two buttons, or a sign-in form. Each flow is collected as Compose state, so a
 * change such as loggedIn turning true redraws the screen. The buttons only call the view model,
 * and any result shows up later through the same flows, such as authError under the form.
 */
package com.garritra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Sign in or create an account; once signed in, the sync state, what waits to sync, and log out. */
@Composable
fun AccountScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val loggedIn by vm.loggedIn.collectAsState()
    val email by vm.email.collectAsState()
    val error by vm.authError.collectAsState()
    val state by vm.syncState.collectAsState()
    val pending by vm.pendingCount.collectAsState()
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Account", style = MaterialTheme.typography.titleLarge)
        if (loggedIn) {
            Text("Signed in as ${email ?: ""}")
            // The lowercased enum name, so SYNCED shows as "Sync: synced", the text the tests wait
            // for.
            Text("Sync: ${state.name.lowercase()}")
            Text("$pending changes waiting to sync")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { vm.syncNow() }) { Text("Sync now") }
                OutlinedButton(onClick = { vm.logout() }) { Text("Log out") }
            }
            // Leaving the Column here skips the form below, so the remembered address and password
            // exist only while signed out.
            return@Column
        }
        // Because these remember calls sit after the early return, their values leave the
        // composition while signed in, and the fields start empty again after log out.
        var address by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The address is trimmed but the password is passed exactly as typed. Sign in and
            // Create account differ only in the register flag.
            Button(onClick = { vm.authenticate(address.trim(), password, register = false) }) { Text("Sign in") }
            OutlinedButton(onClick = { vm.authenticate(address.trim(), password, register = true) }) { Text("Create account") }
        }
    }
}
