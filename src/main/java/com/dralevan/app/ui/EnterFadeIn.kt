package com.dralevan.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry

/**
 * 120 ms fade in from fully transparent. It matches ExitFadeOut, so both screens cross-fade
 * together.
 */
internal object EnterFadeIn : Function1<AnimatedContentTransitionScope<NavBackStackEntry>, EnterTransition> {
    override fun invoke(it: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = fadeIn(animationSpec = tween(120), initialAlpha = 0.0f)
}
