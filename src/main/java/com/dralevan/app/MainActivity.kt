package com.dralevan.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.lifecycle.lifecycleScope
import com.dralevan.app.data.AppIcons
import com.dralevan.app.data.Pro
import com.dralevan.app.ui.MainNav
import com.dralevan.app.ui.friends.IncomingPact
import com.dralevan.app.ui.theme.DraleVanTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** The running attempt to claim a pending license, if any. */
    private var claiming: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleLicenseLink(intent)
        IncomingPact.from(intent)
        setContent { DraleVanTheme { Surface { MainNav() } } }
    }

    override fun onResume() {
        super.onResume()
        // The isActive check keeps a second resume from starting a parallel claim loop while one
        // still runs; a finished or cancelled job lets a new one start.
        if (Pro.hasPending(this) && claiming?.isActive != true) {
            claiming = lifecycleScope.launch {
                // Try at most 10 times, 3 seconds apart, while a claim is pending.
                repeat(10) {
                    if (Pro.claimPending(this@MainActivity)) {
                        Toast.makeText(
                            this@MainActivity,
                            "Ya tienes DraleVan Pro. ¡Gracias!", Toast.LENGTH_LONG
                        ).show()
                        return@launch
                    }
                    // Stop early once nothing is pending any more; otherwise ten attempts with a
                    // 3-second wait after each span about 30 seconds, cut short if lifecycleScope
                    // is cancelled.
                    if (!Pro.hasPending(this@MainActivity)) return@launch
                    delay(3_000)
                }
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // The user is heading out: apply a pending app-icon change.
        AppIcons.applyPending(this)
    }

    /**
     * isFinishing is false when the activity is only being recreated, such as on rotation, so the
     * icon change waits for a real exit.
     */
    override fun onDestroy() {
        // Also apply a pending app-icon change when the activity is finishing.
        if (isFinishing) AppIcons.applyPending(this)
        super.onDestroy()
    }

    /** A re-delivered intent won't hit onCreate, so handle it here too. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLicenseLink(intent)
        IncomingPact.from(intent)
    }

    /**
     * Picks up `dralevan://license?token=...` (or the `screenpact://`
     * fallback) and tries to activate.
     */
    private fun handleLicenseLink(intent: Intent?) {
        val data = intent?.data ?: return
        if (!Brand.isAppScheme(data.scheme)) return
        if (data.host != "license") return
        // A missing token becomes an empty string, so activation still runs and the invalid-link
        // toast is shown.
        val token = data.getQueryParameter("token").orEmpty()
        val ok = Pro.activate(this, token)
        Toast.makeText(
            this,
            if (ok) "Ya tienes DraleVan Pro. ¡Gracias!"
            else "Ese enlace de licencia no es válido. Pega el código a mano en Ajustes.",
            Toast.LENGTH_LONG
        ).show()
    }
}
