/*
 * Gives forward navigation its enter animation: the incoming screen fades in from fully
 * transparent over Motion.SCREEN_MS.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry
import com.dralevan.app.ui.theme.Motion

internal object EnterFadeIn : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The scope is not read, so every forward entry gets the same fade whatever the source or
     * target route.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = fadeIn(animationSpec = tween(Motion.SCREEN_MS), initialAlpha = 0.0f)
}
