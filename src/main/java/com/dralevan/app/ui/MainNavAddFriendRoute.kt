package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.friends.AddFriendScreen
import com.dralevan.app.ui.friends.IncomingPact

internal class MainNavAddFriendRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Back pops one entry. An opened invite only stores the code in IncomingPact.text; MainNav
        // then opens "accept".
        AddFriendScreen(onDone = { nav.popBackStack() }, onOpenInvite = {
            // Hand the imported code over to the incoming-pact state.
            IncomingPact.text.value = it
        })
    }
}
