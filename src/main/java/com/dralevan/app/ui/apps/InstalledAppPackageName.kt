package com.dralevan.app.ui.apps

import com.dralevan.app.util.InstalledApp

// Maps an installed app to its package name.
internal object InstalledAppPackageName : (InstalledApp) -> Any {
    /**
     * Package names are unique per installed app, so each row gets a distinct value.
     */
    override fun invoke(app: InstalledApp): Any = app.packageName
}
