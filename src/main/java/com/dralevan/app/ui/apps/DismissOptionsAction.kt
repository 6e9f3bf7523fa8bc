/*
 * Setting the shared state to null clears the selected limit, and calling it again changes
 * nothing.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

import com.dralevan.app.data.db.AppLimit

// Closes the options dialog.
internal class DismissOptionsAction(
    private val options: MutableState<AppLimit?>,
) : () -> Unit {

    override fun invoke() {
        options.value = null
    }

}
