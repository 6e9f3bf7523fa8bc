/*
 * Back action that pops the top entry off the navigation stack.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

private class MainNavIncomingPactBack(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
