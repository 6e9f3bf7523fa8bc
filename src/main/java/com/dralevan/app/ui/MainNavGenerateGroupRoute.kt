/*
 * Destination that builds a group member target from three string arguments and shows the code
 * screen for it.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.friends.GenerateCodeScreen
import com.dralevan.app.ui.friends.KeyFor

internal class MainNavGenerateGroupRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Arguments may be absent, and each missing groupId, installId or name becomes an empty
        // string, so the target always gets three non-null values.
        val args = backStack.arguments
        GenerateCodeScreen(
            target =
                KeyFor.GroupMember(
                    groupId = args?.getString("groupId").orEmpty(),
                    installId = args?.getString("installId").orEmpty(),
                    name = args?.getString("name").orEmpty(),
                ),
            onBack = { nav.popBackStack() },
        )
    }
}
