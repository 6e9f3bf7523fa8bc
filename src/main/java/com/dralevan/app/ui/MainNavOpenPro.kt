/*
 * Action that navigates to the Pro route that Routes.pro gives for the chosen feature.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController
import com.dralevan.app.ui.pro.ProFeature

private class MainNavOpenPro(
    private val nav: NavHostController,
) : (ProFeature) -> Unit {
    override fun invoke(feature: ProFeature) {
        nav.navigate(Routes.pro(feature))
    }
}
