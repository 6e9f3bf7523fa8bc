/*
 * Text field change handler that stores every edit as the pasted text.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState

internal class PastedTextChanged(
    private val pasted: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) { pasted.value = text }
}
