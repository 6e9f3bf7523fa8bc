package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.friends.GenerateCodeScreen
import com.dralevan.app.ui.friends.KeyFor

private class MainNavGenerateGroupRoute(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Missing arguments become empty strings, not null. A route lacking groupId, installId or
        // name still builds a GroupMember key, with those fields blank.
        val args = backStack.arguments
        GenerateCodeScreen(
            key =
                KeyFor.GroupMember(
                    gid = args?.getString("groupId").orEmpty(),
                    mid = args?.getString("installId").orEmpty(),
                    name = args?.getString("name").orEmpty(),
                ),
            onBack = { nav.popBackStack() },
        )
    }
}
