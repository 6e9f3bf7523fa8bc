/*
 * Builds one row of the app limits list from the limit at a given index, with its usage and week
 * values looked up by package name. The card's callbacks do not act directly. Editing, options and
 * scheduling store the tapped limit in shared MutableState holders for surrounding UI to read.
 * Resume saves an enabled copy through saveLimit, and non-Pro users are sent to onUpgrade instead.
 */
package com.dralevan.app.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit

import kotlinx.coroutines.CoroutineScope

// One row of the app limits list: a LimitCard for the limit at the given index.
internal class AppLimitsItemContent(
    private val limits: List<AppLimit>,
    private val usageMap: Map<String, Long>,
    private val isPro: Boolean,
    private val onUpgrade: (String) -> Unit,
    private val weekUnderMap: MutableState<Map<String, Pair<Int, Int>>>,
    private val editing: MutableState<AppLimit?>,
    private val optionsFor: MutableState<AppLimit?>,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val scheduleApp: MutableState<AppLimit?>,
) {

    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within limits, or the list lookup throws IndexOutOfBoundsException.
        val limit = limits[index]
        // A package missing from usageMap gets usedMs 0L, and weekUnder is null when the map has
        // no entry.
        LimitCard(
            limit = limit,
            usedMs = usageMap[limit.packageName] ?: 0L,
            weekUnder = weekUnderMap.value[limit.packageName],
            onChange = { editing.value = limit },
            onOptions = { optionsFor.value = limit },
            onResume = { saveLimit(scope, db, limit.copy(enabled = true)) },
            onSchedule = {
                // Schedules are a Pro feature; others are sent to the upgrade screen.
                if (isPro) {
                    scheduleApp.value = limit
                } else {
                    onUpgrade("schedule")
                }
            },
        )
    }
}
