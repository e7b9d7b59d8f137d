/*
 * A view model that exposes the app's thoughts, session and sync status as state flows and turns
 * user actions into repository writes. Each write (capture, edit, delete or state change) ends by
 * calling scheduleSync. scheduleSync cancels any pending sync job and starts a delayed one, so
 * only the last call in a burst reaches app.sync.syncNow. Sync runs only while a refresh token is
 * stored. authenticate stores one through prefs.setSession and logout clears it. syncState,
 * authError and toast are mutable flows the UI reads and this class writes.
 */
package com.garritra.app.ui

import android.app.Application
import android.os.Build
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garritra.app.TBApplication
import com.garritra.app.data.Prefs
import com.garritra.app.data.Repository
import com.garritra.app.data.Thought
import com.garritra.app.net.ApiClient
import com.garritra.app.net.ApiException
import com.garritra.app.sync.SyncState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Holds UI state, talks to the repository, and drives sync after local changes. */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as TBApplication
    private val repo = app.repo
    private val prefs = app.prefs
    private val api = app.api

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a brief gap such as a configuration change does not restart it;
     * emptyList is shown until the first emission.
     */
    val thoughts = repo.thoughts.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Eagerly starts collecting at construction, so loggedIn and email hold current values even
     * before any collector attaches.
     */
    val loggedIn = prefs.loggedInFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val email = prefs.emailFlow.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val pendingCount = repo.pendingCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val syncState = MutableStateFlow(SyncState.LOCAL)
    val authError = MutableStateFlow<String?>(null)
    val toast = MutableStateFlow<String?>(null)

    /**
     * Holds only the most recently scheduled sync; each scheduleSync call cancels and replaces it.
     */
    private var syncJob: Job? = null

    init {
        viewModelScope.launch {
            // Auto-sync once at launch if signed in.
            if (prefs.refreshToken() != null) scheduleSync(0)
        }
    }

    // ---------- capture ----------

    fun capture(body: String, type: String) {
        // Blank input does nothing; otherwise the body is stored trimmed, and the draft is cleared
        // only after repo.capture returns.
        if (body.isBlank()) return
        viewModelScope.launch {
            repo.capture(body.trim(), type)
            prefs.setDraft("")
            toast.value = "Captured ✓"
            scheduleSync()
        }
    }

    fun captureShared(text: String) {
        viewModelScope.launch {
            // Shared text goes in as received, with type thought and source shared, and the draft
            // is left untouched.
            repo.capture(text, "thought", source = "shared")
            toast.value = "Captured from share ✓"
            scheduleSync()
        }
    }

    // ---------- thought actions ----------

    fun update(thought: Thought) = viewModelScope.launch { repo.update(thought); scheduleSync() }
    fun delete(thought: Thought) = viewModelScope.launch { repo.delete(thought); scheduleSync() }

    fun makeTask(t: Thought) = update(t.copy(
        captureType = "task", actionState = "task"
    ))

    fun markDone(t: Thought) = update(t.copy(
        actionState = "done", doneAt = System.currentTimeMillis()
    ))

    fun dismissAction(t: Thought) = update(t.copy(actionState = "dismissed", probablyActionable = false))

    fun followUp(t: Thought) = update(t.copy(
        actionState = "follow_up",
        followUpAt = System.currentTimeMillis() + 24 * 60 * 60 * 1000L  // +24h
    ))

    /**
     * Derived from thoughts, so it refreshes whenever repository data changes; any of the actions
     * above moves an item out of state none and off the queue once the repository re-emits.
     */
    val reviewQueue = thoughts.map { list ->
        list.filter { it.probablyActionable && it.actionState == "none" && !it.archived }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ---------- draft ----------

    fun saveDraft(text: String) = viewModelScope.launch { prefs.setDraft(text) }
    suspend fun loadDraft(): String = prefs.draft()

    // ---------- sync ----------

    /** Debounced so a burst of edits produces a single sync call. */
    private fun scheduleSync(delayMs: Long = 1500) {
        // Example: edits at 0 ms and 1000 ms cancel the first job, so a single sync starts at 2500
        // ms.
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            delay(delayMs)
            // The token is checked after the delay, so a logout during the wait skips the sync.
            if (prefs.refreshToken() == null) return@launch
            syncState.value = SyncState.SYNCING
            syncState.value = app.sync.syncNow()
        }
    }

    fun syncNow() = scheduleSync(0)

    // ---------- auth ----------

    fun authenticate(email: String, password: String, register: Boolean) {
        // Validation runs before any coroutine starts; a failure sets authError and the request is
        // never sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            authError.value = "Please enter a valid email address."; return
        }
        if (password.length < 8) {
            authError.value = "Password must be at least 8 characters."; return
        }
        viewModelScope.launch {
            // Clears an earlier error before the new request.
            authError.value = null
            try {
                // Build.MODEL is sent as the device name, with "Android" as the fallback.
                val resp = if (register) api.register(email, password, Build.MODEL ?: "Android")
                           else api.login(email, password, Build.MODEL ?: "Android")
                prefs.setSession(resp.refreshToken, email, resp.deviceId)
                toast.value = "Signed in ✓"
                scheduleSync(0)
            } catch (e: ApiException) {
                authError.value = e.message
            } catch (e: Exception) {
                authError.value = "Could not reach the server. Check your connection."
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The local session is cleared only after api.logout returns; setSession with nulls
            // removes the token, so later scheduled syncs stop at the token check.
            api.logout()
            prefs.setSession(null, null, null)
            syncState.value = SyncState.LOCAL
        }
    }
}
