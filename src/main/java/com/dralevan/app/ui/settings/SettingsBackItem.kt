package com.dralevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralevan.app.ui.components.BackButton

/** Botón "Atrás" de la lista de ajustes. */
internal class SettingsBackItem(private val onBack: () -> Unit) {

    /**
     * Receiver-scoped invoke, so it can only be called inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() =
        BackButton(onBack)

}
