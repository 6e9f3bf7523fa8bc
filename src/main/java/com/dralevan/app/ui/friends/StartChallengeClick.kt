/*
 * Start button handler that reads the app, minutes and days when clicked, so onStart gets the
 * latest selections, and the app may be null.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState
import com.dralevan.app.data.db.AppLimit

internal class StartChallengeClick(
    private val onStart: (AppLimit?, Int, Int) -> Unit,
    private val app: MutableState<AppLimit?>,
    private val minutes: MutableState<Int>,
    private val days: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        onStart(app.value, minutes.value, days.value)
    }
}
