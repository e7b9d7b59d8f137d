/*
 * Four filter choices, each carrying a display label identical to its constant name.
 */
package com.garritra.app.ui

enum class Filter(val label: String) { All("All"), Tasks("Tasks"), Pinned("Pinned"), Archived("Archived") }
