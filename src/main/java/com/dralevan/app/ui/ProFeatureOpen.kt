package com.dralevan.app.ui

import androidx.navigation.NavHostController
import com.dralevan.app.ui.pro.ProFeature

/**
 * Same navigation as HomeOpenPro; keep both in step with Routes.pro.
 */
internal fun ProFeatureOpen(nav: NavHostController): Function1<ProFeature, Unit> = { it: ProFeature ->
    nav.navigate(Routes.pro(it))
}
