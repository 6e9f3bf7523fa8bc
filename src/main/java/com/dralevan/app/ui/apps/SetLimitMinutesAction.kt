/*
 * Binds a limit to a new minute count. Invoking it saves a copy with only dailyLimitMinutes
 * replaced, for example 30 becoming 45.
 */
package com.dralevan.app.ui.apps

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit

import kotlinx.coroutines.CoroutineScope

// Saves the limit with its new minute count.
internal class SetLimitMinutesAction(
    private val limit: AppLimit,
    private val newMin: Int,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
) : () -> Unit {

    override fun invoke() {
        saveLimit(scope, db, limit.copy(dailyLimitMinutes = newMin))
    }

}
