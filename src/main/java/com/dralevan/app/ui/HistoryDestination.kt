/*
 * Builds the history route's content; each run of the composable makes a new pop-back callback
 * bound to nav for HistoryScreen.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.history.HistoryScreen

internal fun HistoryDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HistoryScreen(HistoryPopBack(nav))
}
