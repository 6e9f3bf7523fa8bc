/*
 * Action that navigates to the route Routes.generate builds for the given id.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

private class MainNavOpenGenerate(
    private val nav: NavHostController,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        nav.navigate(Routes.generate(id))
    }
}
