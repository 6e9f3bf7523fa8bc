/*
 * Action that navigates to the fixed "pair" route.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

private class MainNavOpenPair(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("pair")
    }
}
