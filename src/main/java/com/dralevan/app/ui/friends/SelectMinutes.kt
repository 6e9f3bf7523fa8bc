/*
 * Click handler that stores its fixed minute value as the selected minutes.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState

internal class SelectMinutes(
    private val m: Int,
    private val minutes: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { minutes.value = m }
}
