/*
 * Completes enabling Together and settles all three flags from one success result.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.CoroutineScope

internal class EnableTogetherSuspend(private val context: Context, private val enabling: MutableState<Boolean>, private val enableFailed: MutableState<Boolean>, private val togetherOn: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        val ok = runCatching { Together.enable(context) }.isSuccess
        // On failure the switch set by the click is reverted and the error flag is raised, while
        // enabling is cleared in either case.
        enabling.value = false; enableFailed.value = !ok; togetherOn.value = ok
        // Best-effort undo after a failed enable, with its own errors ignored.
        if (!ok) runCatching { Together.disable(context) }
    }
}
