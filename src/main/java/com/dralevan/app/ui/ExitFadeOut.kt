/*
 * Gives forward navigation its exit animation: the outgoing screen fades out to fully transparent
 * over Motion.SCREEN_MS.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry
import com.dralevan.app.ui.theme.Motion

internal object ExitFadeOut : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The scope is not read, so every forward exit gets the same fade, matching EnterFadeIn's
     * duration.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = fadeOut(animationSpec = tween(Motion.SCREEN_MS), targetAlpha = 0.0f)
}
