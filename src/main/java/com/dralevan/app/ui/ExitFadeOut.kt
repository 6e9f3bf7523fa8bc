package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry

/**
 * 120 ms fade to fully transparent. It matches EnterFadeIn, so both sides of a transition finish
 * together.
 */
internal object ExitFadeOut : Function1<AnimatedContentTransitionScope<NavBackStackEntry>, ExitTransition> {
    override fun invoke(it: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = fadeOut(animationSpec = tween(120), targetAlpha = 0.0f)
}
