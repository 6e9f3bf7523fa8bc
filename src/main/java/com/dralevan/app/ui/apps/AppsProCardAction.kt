package com.dralevan.app.ui.apps

import com.dralevan.app.ui.pro.ProFeature

// Toca la tarjeta -> abre Pro en la feature APPS.
internal class AppsProCardAction(private val onOpenPro: (ProFeature) -> Unit) : () -> Unit {
    /**
     * Always opens Pro on APPS; the caller only decides how Pro is opened.
     */
    override fun invoke() {
        onOpenPro(ProFeature.APPS)
    }
}
