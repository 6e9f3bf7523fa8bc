/*
 * Wraps a ready-made AppLimit as a no-argument action that passes it unchanged to saveLimit with
 * the held scope and database.
 */
package com.dralevan.app.ui.apps

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit

import kotlinx.coroutines.CoroutineScope

// Saves the updated limit.
internal class SaveLimitAction(
    private val updated: AppLimit,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
) : () -> Unit {

    override fun invoke() {
        saveLimit(scope, db, updated)
    }

}
