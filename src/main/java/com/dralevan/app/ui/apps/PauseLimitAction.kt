/*
 * Pausing is gated. The options dialog is cleared at once, then the disable step goes to loosen
 * with the friends list, the pending-prompt state and a Spanish message naming the app.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Friend

import kotlinx.coroutines.CoroutineScope

// Closes the options dialog and pauses the limit once a friend's key is given.
internal class PauseLimitAction(
    private val limit: AppLimit,
    private val optionsFor: MutableState<AppLimit?>,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val friends: State<List<Friend>>,
    private val pending: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {

    override fun invoke() {
        // The dialog state is cleared before loosen is called, whether or not the pause later
        // happens.
        optionsFor.value = null
        loosen(
            friends,
            pending,
            "Para pausar el límite de ${limit.appName} necesitas la llave de un amigo.",
        ) {
            // Only when loosen invokes this lambda is a copy with enabled = false saved.
            saveLimit(scope, db, limit.copy(enabled = false))
        }
    }

}
