package com.dralevan.app.ui

import androidx.navigation.NavHostController

/** Opens a tab as SwitchTabOptions says: one copy of each tab above home, each keeping its state. */
internal fun switchTab(nav: NavHostController, route: String) {
    nav.navigate(route, SwitchTabOptions)
}
