package com.dralevan.app.ui.apps

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit

import kotlinx.coroutines.CoroutineScope

// Clears the limit's schedule.
internal class ResetLimitAction(
    private val limit: AppLimit,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
) : () -> Unit {

    /**
     * Both ends are cleared together. Minutes, enabled and every other field are copied unchanged.
     */
    override fun invoke() {
        // Resetear el horario vuelve el límite a "todo el día, siempre" sin
        // borrarlo de la lista.
        saveLimit(scope, db, limit.copy(scheduleStart = null, scheduleEnd = null))
    }

}
