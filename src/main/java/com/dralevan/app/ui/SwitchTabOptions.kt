package com.dralevan.app.ui

import androidx.navigation.NavOptionsBuilder

// Tab switches pop back to "home" (saving state), stay single-top and restore the tab's state.
object SwitchTabOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        with(builder) {
            // Not inclusive, so home stays and everything above it is popped.
            popUpTo(Routes.HOME, SwitchTabPopUpTo)
            launchSingleTop = true
            restoreState = true
        }
    }
}
