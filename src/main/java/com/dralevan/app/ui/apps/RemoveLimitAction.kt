/*
 * Removal is gated the same way as pausing. The options dialog is cleared first. The delete is
 * then wrapped in a lambda for loosen, along with the friends list, the pending-prompt state and a
 * Spanish message naming the app.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Friend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the options dialog and deletes the limit once a friend's key is given.
internal class RemoveLimitAction(
    private val limit: AppLimit,
    private val optionsFor: MutableState<AppLimit?>,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val friends: State<List<Friend>>,
    private val pending: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {

    override fun invoke() {
        optionsFor.value = null
        loosen(
            friends,
            pending,
            "Para quitar ${limit.appName} de la lista necesitas la llave de un amigo.",
        ) {
            // The delete by package name starts in a new coroutine on scope, so the lambda returns
            // before the row is gone.
            scope.launch { db.appLimitDao().delete(limit.packageName) }
        }
    }

}
