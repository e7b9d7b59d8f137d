package com.garritra.app

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its host would, under Robolectric, with the stand-in server from stubs/ running,
 * and prints what the screen shows. Its name matches no test pattern, so the test run leaves it out:
 * mvn -q test -Dtest=AppLauncher#main (or #quickCapture).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun main() = show(MainActivity::class.java)

    @Test fun quickCapture() = show(QuickCaptureActivity::class.java)

    private fun show(screen: Class<out Activity>) {
        val server = startServer()
        try {
            ActivityScenario.launch(screen).use { println(rule.onRoot().printToString()) }
        } finally {
            server.stop()
        }
    }
}
