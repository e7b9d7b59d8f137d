/*
 * Declares the five sync states, in order LOCAL, PENDING, SYNCING, SYNCED, ERROR.
 */
package com.garritra.app.sync

enum class SyncState { LOCAL, PENDING, SYNCING, SYNCED, ERROR }
