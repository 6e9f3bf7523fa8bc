/*
 * Adapts AppCatalog.launchable to a suspend (CoroutineScope) -> List<InstalledApp> shape, so a
 * caller expecting that signature gets the launchable apps for the held Context.
 */
package com.dralevan.app.ui.apps

import android.content.Context

import com.dralevan.app.util.AppCatalog
import com.dralevan.app.util.InstalledApp

import kotlinx.coroutines.CoroutineScope

// Loads the launchable apps for the app picker.
internal class LaunchableAppsLoader(
    private val context: Context,
) : suspend (CoroutineScope) -> List<InstalledApp> {

    override suspend fun invoke(scope: CoroutineScope): List<InstalledApp> {
        return AppCatalog.launchable(context)
    }

}
