/*
 * Room row keyed by package name holding its daily minute limit, an enabled flag and optional
 * schedule bounds.
 */
package com.dralevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_limits")
data class AppLimit(
    @PrimaryKey val packageName: String,
    val appName: String,
    val dailyLimitMinutes: Int,
    val enabled: Boolean = true,
    val scheduleStart: Int? = null,
    val scheduleEnd: Int? = null
) {
    /**
     * Both bounds set but equal, such as 5 and 5, counts as no schedule.
     */
    val hasSchedule: Boolean get() =
        scheduleStart != null && scheduleEnd != null && scheduleStart != scheduleEnd
}
