package com.dralevan.app.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.util.InstalledApp
import com.dralevan.app.util.Suggestion

// Fila de la segunda lista de sugerencias.
internal class SuggestionRowAlt(
    private val items: List<Suggestion>,
    private val atFreeLimit: Boolean,
    private val onOpenPro: (ProFeature) -> Unit,
    private val pickedInitial: MutableState<Int?>,
    private val pickedApp: MutableState<InstalledApp?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Keyed like SuggestionRow, but builds SuggestionLimitClickAlt. The picked states are not
        // keys, so the click keeps the states captured on its first build.
        SuggestionCard(
            s,
            remember(atFreeLimit, onOpenPro, s) {
                SuggestionLimitClickAlt(s, atFreeLimit, onOpenPro, pickedInitial, pickedApp)
            },
        )
    }
}
