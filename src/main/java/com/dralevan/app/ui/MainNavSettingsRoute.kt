/*
 * Settings screen destination: back pops the top entry, and a Pro request navigates to Routes.pro
 * for the chosen feature.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.settings.SettingsScreen

/**
 * Holds only the nav controller, which both callbacks capture.
 */
internal class MainNavSettingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // The upgrade link opens the same Pro route as the other screens.
        SettingsScreen(
            onBack = { nav.popBackStack() },
            onOpenPro = { nav.navigate(Routes.pro(it)) },
        )
    }
}
