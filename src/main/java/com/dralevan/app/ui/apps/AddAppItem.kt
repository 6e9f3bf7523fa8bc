package com.dralevan.app.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dralevan.app.ui.components.SlotCard

private class AddAppItem(
    private val showPicker: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val add = Icons.Default.Add
        // Remembered without keys, so the first lambda is reused. It only ever sets showPicker to
        // true, never back to false.
        val onClick = remember { { showPicker.value = true } }
        SlotCard(
            titulo = "Añadir otra app",
            icono = add,
            onClick = onClick
        )
    }
}
