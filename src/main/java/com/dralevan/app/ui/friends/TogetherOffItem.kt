/*
 * Shows the card offered while Together is off. Enabling runs Together.enable in the given scope,
 * keeps enabling true while it runs, and then reports the result through togetherOn or
 * enableFailed.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@androidx.compose.runtime.Composable
fun LazyItemScope.TogetherOffItem(
    enableFailed: MutableState<Boolean>,
    scope: CoroutineScope,
    enabling: MutableState<Boolean>,
    togetherOn: MutableState<Boolean>,
    context: Context
) {
    TogetherOffCard(
        error = enableFailed.value,
        onEnable = {
            scope.launch {
                enabling.value = true
                // Cleared first so a retry hides the earlier error while the new attempt runs.
                enableFailed.value = false
                // Only an enable that succeeds turns Together on; a failure shows instead.
                if (runCatching { Together.enable(context) }.isSuccess) togetherOn.value = true else enableFailed.value = true
                enabling.value = false
            }
        }
    )
}
