/*
 * Turns Together on optimistically by flipping the switch and clearing old errors, then confirms
 * in the background, which sets the final state.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EnableTogetherClick(private val scope: CoroutineScope, private val enabling: MutableState<Boolean>, private val enableFailed: MutableState<Boolean>, private val togetherOn: MutableState<Boolean>, private val context: Context) : () -> Unit {
    override fun invoke() {
        // Guards against double taps: while a request is running, further clicks do nothing.
        if (!enabling.value) {
            enabling.value = true; enableFailed.value = false
            // El interruptor se enciende al momento, antes de validar.
            togetherOn.value = true
            scope.launch(block = EnableTogetherSuspend(context, enabling, enableFailed, togetherOn))
        }
    }
}
