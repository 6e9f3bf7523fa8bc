package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

// Toca "añadir otra app" -> muestra el selector.
internal class AddAppAction(private val showPicker: MutableState<Boolean>) : () -> Unit {
    /**
     * Only ever sets true; this action never hides the picker.
     */
    override fun invoke() { showPicker.value = true }
}
