/*
 * Maps a limit to its package name, giving one key per app.
 */
package com.dralevan.app.ui.apps

import com.dralevan.app.data.db.AppLimit

private object PackageNameKey : (AppLimit) -> String {
    override fun invoke(limit: AppLimit): String {
        return limit.packageName
    }
}
