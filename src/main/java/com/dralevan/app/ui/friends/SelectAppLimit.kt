/*
 * Click handler that marks the given app limit as the selected app in shared state.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState
import com.dralevan.app.data.db.AppLimit

internal class SelectAppLimit(
    private val limit: AppLimit,
    private val app: MutableState<AppLimit?>,
) : () -> Unit {
    override fun invoke() { app.value = limit }
}
