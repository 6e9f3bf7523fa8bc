package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.friends.AddFriendScreen
import com.dralevan.app.ui.friends.IncomingPact

private class MainNavAddFriendRoute(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Back pops one entry. An import only stores the code in IncomingPact.text and never
        // navigates from here.
        AddFriendScreen(onBack = { nav.popBackStack() }, onImported = {
            // Hand the imported code over to the incoming-pact state.
            IncomingPact.text.value = it
        })
    }
}
