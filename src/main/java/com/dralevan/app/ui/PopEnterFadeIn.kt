/*
 * Gives back navigation its enter animation: the revealed screen fades in from transparent over
 * Motion.SCREEN_MS.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry
import com.dralevan.app.ui.theme.Motion

internal object PopEnterFadeIn : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The scope is not read, so every pop reveal uses this fade, with the same timing as
     * EnterFadeIn.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = fadeIn(animationSpec = tween(Motion.SCREEN_MS), initialAlpha = 0.0f)
}
