/*
 * Gives back navigation its exit animation: the screen being popped fades out to transparent over
 * Motion.SCREEN_MS.
 */
package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry
import com.dralevan.app.ui.theme.Motion

internal object PopExitFadeOut : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The scope is not read, so every pop exit uses this fade, with the same timing as
     * ExitFadeOut.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = fadeOut(animationSpec = tween(Motion.SCREEN_MS), targetAlpha = 0.0f)
}
