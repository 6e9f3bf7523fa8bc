/*
 * Click handler that marks one limit as the limit being edited by writing it into shared state.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

import com.dralevan.app.data.db.AppLimit

private class EditLimitClick(
    private val l: AppLimit,
    private val editing: MutableState<AppLimit?>
) : () -> Unit {
    override fun invoke() {
        editing.value = l
    }
}
