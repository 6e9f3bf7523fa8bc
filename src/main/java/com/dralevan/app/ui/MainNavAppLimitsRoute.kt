/*
 * Destination showing the app limits screen, with its Pro requests routed onward.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.apps.AppLimitsScreen

internal class MainNavAppLimitsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // The screen passes the chosen feature, which picks the Pro route through Routes.pro.
        AppLimitsScreen(onOpenPro = { nav.navigate(Routes.pro(it)) })
    }
}
