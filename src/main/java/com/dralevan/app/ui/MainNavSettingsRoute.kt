package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.settings.SettingsScreen

private class MainNavSettingsRoute(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Settings names its upgrade link onOpenPlans, but it opens the same Pro route as the
        // other screens.
        SettingsScreen(
            onBack = { nav.popBackStack() },
            onOpenPlans = { nav.navigate(Routes.pro(it)) },
        )
    }
}
