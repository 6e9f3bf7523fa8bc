/*
 * Makes the callback that opens the Pro route that Routes.pro builds for a given feature.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController
import com.dralevan.app.ui.pro.ProFeature

internal fun ProFeatureOpen(nav: NavHostController): (ProFeature) -> Unit = {
    nav.navigate(Routes.pro(it))
}
