package com.garritra.app.data

/** Verb phrases that mark a thought as actionable; matched on device. */
private val ACTION_VERBS = listOf(
    "call", "email", "text", "message", "send", "buy", "pick up", "pickup", "schedule", "book",
    "follow up", "followup", "fix", "finish", "make", "build", "write", "ask", "check", "review",
    "pay", "renew", "cancel", "order", "reply", "respond", "submit", "need to", "should", "must",
    "remember to", "todo", "to-do", "don't forget",
)

/** A line reading as a question is a thought, not a task. */
fun looksActionable(text: String): Boolean {
    val lower = text.lowercase().trim()
    // Example: "call mom?" is false despite starting with "call".
    if (lower.isEmpty() || lower.endsWith("?")) return false
    // Needs a word boundary: "make a plan" matches, but "remake" and "maker" do not, since "make"
    // must start the text or follow a space or newline, and end it or be followed by a space.
    return ACTION_VERBS.any { "$lower ".startsWith("$it ") || " $it " in lower || "\n$it " in lower }
}
