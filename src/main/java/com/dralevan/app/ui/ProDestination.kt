package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.ui.pro.ProScreen

/**
 * byId receives an empty id, which opens GENERAL, when the entry has no arguments or no feature key.
 */
internal fun ProDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStack: NavBackStackEntry ->
    ProScreen(ProFeature.byId(backStack.arguments?.getString("feature").orEmpty()), ProPopBack(nav))
}
