/*
 * Keeps the signed-in session, sync cursor, install id and an unsent capture draft in one
 * Preferences DataStore file. One-shot getters read the first snapshot of the data flow, and
 * setters write through edit, so each setter's changes land together. Two flows map the same data
 * for observers: the stored email and a logged-in flag.
 */
package com.garritra.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * The delegate yields one DataStore per process for the "prefs" file, shared by every Prefs built
 * from any Context.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("prefs")

/** The session + per-user client state: refresh token, sync cursor, install id. */
class Prefs(private val context: Context) {

    val emailFlow: Flow<String?> = context.dataStore.data.map { it[Keys.email] }

    // Logged-in means only that a refresh token key exists, so clearing it via setSession emits
    // false.
    val loggedInFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.refreshToken] != null }

    /** Stable per-install id, generated once. */
    suspend fun deviceId(): String {
        // On first call no id exists, so a random UUID is stored and returned; later calls read
        // that stored value.
        val existing = context.dataStore.data.first()[Keys.deviceId]
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.deviceId] = fresh }
        return fresh
    }

    suspend fun refreshToken(): String? = context.dataStore.data.first()[Keys.refreshToken]

    // A null token or email removes its key, while a null deviceId keeps the current id.
    suspend fun setSession(refreshToken: String?, email: String?, deviceId: String?) {
        context.dataStore.edit {
            if (refreshToken == null) it.remove(Keys.refreshToken)
            else it[Keys.refreshToken] = refreshToken
            if (email == null) it.remove(Keys.email)
            else it[Keys.email] = email
            if (deviceId != null) it[Keys.deviceId] = deviceId
        }
    }

    suspend fun setRefreshToken(token: String) =
        context.dataStore.edit { it[Keys.refreshToken] = token }

    // Falls back to 0 when no cursor has been saved yet.
    suspend fun cursor(): Long = context.dataStore.data.first()[Keys.cursor] ?: 0L

    suspend fun setCursor(value: Long) = context.dataStore.edit { it[Keys.cursor] = value }

    /** Saved-but-not-yet-submitted capture draft — survives process death. */
    suspend fun draft(): String = context.dataStore.data.first()[Keys.draft] ?: ""

    suspend fun setDraft(value: String) = context.dataStore.edit { it[Keys.draft] = value }

    // These strings are the on-disk key names; renaming one leaves values saved under the old name
    // unreadable.
    private object Keys {
        val deviceId = stringPreferencesKey("device_id")
        val refreshToken = stringPreferencesKey("refresh_token")
        val email = stringPreferencesKey("email")
        val cursor = longPreferencesKey("sync_cursor")
        val draft = stringPreferencesKey("capture_draft")
    }
}
