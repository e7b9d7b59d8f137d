/*
 * Builds light and dark Material 3 color schemes around one accent hue and applies whichever
 * matches the system setting.
 */
package com.garritra.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// GarriTra palette.
private val Accent = Color(0xFF5B6CFF)
/**
 * A lighter accent, used as primary in the dark scheme.
 */
private val AccentDark = Color(0xFF7C89FF)

/**
 * Roles not set here keep the Material 3 light defaults.
 */
private val Light = lightColorScheme(
    primary = Accent,
    background = Color(0xFFFAFBFD),
    surface = Color.White,
    surfaceVariant = Color(0xFFEEF0FF),
)

private val Dark = darkColorScheme(
    primary = AccentDark,
    background = Color(0xFF12141C),
    surface = Color(0xFF1A1D29),
    surfaceVariant = Color(0xFF23263C),
)

@Composable
fun TBTheme(content: @Composable () -> Unit) {
    // The scheme follows only the system dark-mode setting, with no app-level override.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}
