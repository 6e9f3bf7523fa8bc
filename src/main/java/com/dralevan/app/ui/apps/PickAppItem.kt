/*
 * Shows a card that opens the app picker when tapped.
 */
package com.dralevan.app.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dralevan.app.ui.components.SlotCard

private class PickAppItem(
    private val showPicker: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // remember caches the lambda, so SlotCard gets the same action object on every
        // recomposition. Tapping sets showPicker to true, and code that observes that state reacts
        // to it.
        val onClick = remember { { showPicker.value = true } }
        SlotCard(
            title = "Elegir otra app",
            icon = Icons.Default.Add,
            action = onClick
        )
    }
}
