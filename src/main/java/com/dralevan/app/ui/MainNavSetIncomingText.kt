/*
 * Stateless action that stores the given text in the incoming pact state.
 */
package com.dralevan.app.ui

import com.dralevan.app.ui.friends.IncomingPact

private object MainNavSetIncomingText : (String) -> Unit {
    override fun invoke(text: String) {
        IncomingPact.text.value = text
    }
}
