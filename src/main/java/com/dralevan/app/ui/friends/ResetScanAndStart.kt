/*
 * Starts a fresh scan by clearing the previous error before turning scanning on, so an old message
 * does not linger.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState

internal class ResetScanAndStart(
    private val scanError: MutableState<String?>,
    private val scanning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scanError.value = null
        scanning.value = true
    }
}
