/*
 * Destination that reads the friend id from the back stack entry and shows the code screen for
 * that friend.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.friends.GenerateCodeScreen
import com.dralevan.app.ui.friends.KeyFor

internal class MainNavGenerateFriendRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // A missing, non-numeric or out-of-range friendId falls back to -1, so "abc" gives -1 and
        // "42" gives 42.
        val id = backStack.arguments?.getString("friendId")?.toLongOrNull() ?: -1
        GenerateCodeScreen(target = KeyFor.Friend(id), onBack = { nav.popBackStack() })
    }
}
