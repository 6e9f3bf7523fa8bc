/*
 * Click handler that passes the pasted invite text, trimmed, to onOpenInvite and ignores blank
 * text.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState

internal class OpenPastedInvite(
    private val onOpenInvite: (String) -> Unit,
    private val pasted: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (pasted.value.isNotBlank()) onOpenInvite(pasted.value.trim())
    }
}
