/*
 * Click handler that starts limiting a suggested app. It passes the suggestion's app and suggested
 * minutes to limitApp.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.util.InstalledApp
import com.dralevan.app.util.Suggestion

internal class SuggestionLimitClick(
    private val sug: Suggestion,
    private val atFreeLimit: Boolean,
    private val onOpenPro: (ProFeature) -> Unit,
    private val pickedInitial: MutableState<Int?>,
    private val pickedApp: MutableState<InstalledApp?>
) : () -> Unit {
    override fun invoke() {
        // atFreeLimit is captured when the handler is built. The Pro callback and both
        // picked-state holders go to limitApp unchanged, next to the suggestion's app and minutes.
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
