/*
 * Click handler that saves its limit through saveLimit, switched on, within the given coroutine
 * scope.
 */
package com.dralevan.app.ui.apps

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit

import kotlinx.coroutines.CoroutineScope

private class SaveLimitClick(
    private val l: AppLimit,
    private val scope: CoroutineScope,
    private val db: AppDatabase
) : () -> Unit {
    override fun invoke() {
        // copy(enabled = true) sends an enabled copy. The limit held here is not changed.
        saveLimit(scope, db, l.copy(enabled = true))
    }
}
