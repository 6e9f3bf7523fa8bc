/*
 * Click handler that writes its limit into shared state, so that limit becomes the one the options
 * refer to.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

import com.dralevan.app.data.db.AppLimit

private class OptionsLimitClick(
    private val l: AppLimit,
    private val options: MutableState<AppLimit?>
) : () -> Unit {
    override fun invoke() {
        options.value = l
    }
}
