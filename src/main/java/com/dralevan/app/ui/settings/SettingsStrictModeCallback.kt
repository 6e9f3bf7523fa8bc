/*
 * Turns a change of the strict-mode switch into one of three actions, using the isPro value
 * captured at construction. Turning the switch off raises askKeyForStrict for a key prompt.
 * Turning it on with Pro launches StrictMode.enableIntent, and without Pro it opens the Pro
 * screen.
 */
package com.dralevan.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.StrictMode
import com.dralevan.app.ui.pro.ProFeature

internal class SettingsStrictModeCallback(
    private val isPro: Boolean,
    private val enableStrict: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val onOpenPro: (ProFeature) -> Unit,
    private val askKeyForStrict: MutableState<Boolean>
) : (Boolean) -> Unit {

    // Modo estricto: desactivarlo pide la clave; activarlo requiere Pro, y sin Pro se abre
    // la pantalla de Pro.
    override fun invoke(enabled: Boolean) {
        // The off case is checked first, so disabling always needs the key, whether or not the
        // user has Pro.
        if (!enabled) askKeyForStrict.value = true
        else if (isPro) enableStrict.launch(StrictMode.enableIntent(context))
        else onOpenPro(ProFeature.STRICT)
    }

}
