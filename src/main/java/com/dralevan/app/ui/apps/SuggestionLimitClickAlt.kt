/*
 * Click handler with the same body as SuggestionLimitClick: it sends a suggestion's app and
 * suggested minutes to limitApp.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.util.InstalledApp
import com.dralevan.app.util.Suggestion

internal class SuggestionLimitClickAlt(
    private val sug: Suggestion,
    private val atFreeLimit: Boolean,
    private val onOpenPro: (ProFeature) -> Unit,
    private val pickedInitial: MutableState<Int?>,
    private val pickedApp: MutableState<InstalledApp?>
) : () -> Unit {
    override fun invoke() {
        // All arguments go through unchanged. atFreeLimit keeps its value from construction, and
        // pickedInitial and pickedApp are the caller's shared state.
        limitApp(
            atFreeLimit,
            onOpenPro,
            pickedInitial,
            pickedApp,
            sug.app,
            sug.suggestedMinutes
        )
    }
}
