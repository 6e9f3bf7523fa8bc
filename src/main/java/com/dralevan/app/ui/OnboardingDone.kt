package com.dralevan.app.ui

import androidx.navigation.NavHostController

// Leaves onboarding for home and, if requested, opens pairing right after.
internal fun OnboardingDone(nav: NavHostController): (Boolean) -> Unit = { pair: Boolean ->
    nav.navigate("home", HomeNavOptions)
    if (pair) {
        // Pushed after home, so going back from pairing lands on home.
        nav.navigate("pair")
    }
}
