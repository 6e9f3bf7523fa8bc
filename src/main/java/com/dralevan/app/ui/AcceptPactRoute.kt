/*
 * Shows the pending incoming pact text, then clears the shared holder so it is consumed once.
 */
package com.dralevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dralevan.app.ui.friends.AcceptPactScreen
import com.dralevan.app.ui.friends.IncomingPact

@Composable
fun AcceptPactRoute(nav: NavHostController) {
    // Captured in composition before the effect clears the holder; empty if nothing was pending.
    val text = remember { IncomingPact.text.value.orEmpty() }
    LaunchedEffect(Unit) { IncomingPact.text.value = null }
    AcceptPactScreen(text, { nav.popBackStack() })
}
