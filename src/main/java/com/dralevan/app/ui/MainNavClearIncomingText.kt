/*
 * Suspending action that clears the incoming pact text and ignores the coroutine scope it
 * receives.
 */
package com.dralevan.app.ui

import com.dralevan.app.ui.friends.IncomingPact
import kotlinx.coroutines.CoroutineScope

private class MainNavClearIncomingText : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        IncomingPact.text.value = null
    }
}
