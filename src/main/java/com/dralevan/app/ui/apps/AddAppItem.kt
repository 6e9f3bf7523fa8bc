/*
 * Shows the card for adding another app. The card's action is built from the picker-visibility
 * state that the caller passes in.
 */
package com.dralevan.app.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralevan.app.ui.components.SlotCard

// Añadir otra app. Es una tarjeta acción: al tocarla abre el selector.
internal class AddAppItem(private val showPicker: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SlotCard(
            title = "Añadir otra app",
            icon = Icons.Default.Add,
            action = remember { AddAppAction(showPicker) },
        )
    }
}
