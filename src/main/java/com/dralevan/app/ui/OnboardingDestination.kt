/*
 * Builds the onboarding route's content and passes OnboardingDone, whose Boolean decides whether
 * pairing opens right after the move to home.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralevan.app.ui.home.OnboardingScreen

internal fun OnboardingDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OnboardingScreen(OnboardingDone(nav))
}
