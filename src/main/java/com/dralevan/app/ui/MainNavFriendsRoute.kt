/*
 * Friends screen destination: adding opens "pair", a friend opens Routes.generate for its id, and
 * a group member opens Routes.groupKey.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.friends.FriendsScreen

internal class MainNavFriendsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // A member whose installId is null is skipped, so tapping them does nothing.
        FriendsScreen(onAdd = { nav.navigate("pair") }, onOpenFriend = { id -> nav.navigate(Routes.generate(id)) }, onOpenMember = { g, m ->
            m.installId?.let { mid -> nav.navigate(Routes.groupKey(g, mid, m.name)) }
        })
    }
}
