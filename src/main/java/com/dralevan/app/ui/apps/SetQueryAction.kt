/*
 * Turns a MutableState<String> into a (String) -> Unit callback that overwrites it with each text.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

// Stores the picker's search text.
internal class SetQueryAction(
    private val query: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        query.value = text
    }

}
