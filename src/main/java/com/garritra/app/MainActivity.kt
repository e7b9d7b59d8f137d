/*
 * Hosts the Compose UI around one AppViewModel and hands text shared in through ACTION_SEND to
 * that view model. Shared intents reach share from onCreate on a first start and from onNewIntent
 * while the activity already runs.
 */
package com.garritra.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.garritra.app.ui.AppViewModel
import com.garritra.app.ui.MainScreen
import com.garritra.app.ui.TBTheme

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated with the same intent, and
        // skipping it avoids capturing that shared text twice.
        if (savedInstanceState == null) share(intent)
        setContent { TBTheme { MainScreen(vm) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        share(intent)
    }

    /** Text shared into the app (ACTION_SEND, text/plain) is captured as a thought. */
    private fun share(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { vm.captureShared(it) }
    }
}
