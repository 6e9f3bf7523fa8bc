package com.dralevan.app.ui

import androidx.navigation.NavOptionsBuilder

// Removes the onboarding destination from the back stack.
internal val HomeNavOptions = { builder: NavOptionsBuilder ->
    builder.popUpTo("onboard", PopUpToInclusive)
}
