/*
 * Click handler that stores its fixed day count as the selected days.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState

internal class SelectDays(
    private val d: Int,
    private val days: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { days.value = d }
}
