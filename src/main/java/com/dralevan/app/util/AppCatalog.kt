package com.dralevan.app.util

import android.content.Context
import android.content.Intent

/** The launchable apps on the device, and the ones worth limiting from recent use. */
object AppCatalog {

    /** Apps with a launcher entry, this app left out, sorted by label. */
    fun launchable(context: Context): List<InstalledApp> {
        val pm = context.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(main, 0)
            .map { InstalledApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Up to three launchable apps not in [limited] that took at least 15 minutes a day over the
     * last week, most used first. The suggested limit is three quarters of the average, rounded
     * down to 5 minutes.
     */
    fun suggestions(context: Context, limited: Set<String>): List<Suggestion> {
        val apps = launchable(context).associateBy { it.packageName }
        return UsageStatsHelper.dailyAverageMs(context)
            .filter { (pkg, ms) -> pkg !in limited && pkg in apps && ms >= 15 * 60_000L }
            .entries.sortedByDescending { it.value }
            .take(3)
            .map { (pkg, ms) -> Suggestion(apps.getValue(pkg), ms, (ms / 60_000 * 3 / 4 / 5 * 5).toInt()) }
    }
}
