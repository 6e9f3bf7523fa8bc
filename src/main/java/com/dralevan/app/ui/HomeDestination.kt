/*
 * Builds the home route's content, giving HomeScreen five navigation callbacks on one controller;
 * they are passed by position, so their order must match HomeScreen's parameters.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.home.HomeScreen

internal fun HomeDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HomeScreen(HomeOpenPair(nav), HomeOpenLimits(nav), HomeOpenSettings(nav), HomeOpenHistory(nav), HomeOpenPro(nav))
}
