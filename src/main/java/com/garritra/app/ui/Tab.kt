/*
 * Four tabs, each carrying a display label identical to its constant name.
 */
package com.garritra.app.ui

enum class Tab(val label: String) { Capture("Capture"), Inbox("Inbox"), Review("Review"), Account("Account") }
