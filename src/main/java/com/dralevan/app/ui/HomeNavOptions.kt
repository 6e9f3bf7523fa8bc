package com.dralevan.app.ui

import androidx.navigation.NavOptionsBuilder

// Removes the onboarding destination from the back stack.
internal val HomeNavOptions = { it: NavOptionsBuilder ->
    it.popUpTo("onboard", PopUpToInclusive)
}
