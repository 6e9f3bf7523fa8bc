package com.dralevan.app.data.db

import androidx.room.Entity

/** One row per app per day. */
@Entity(tableName = "day_records", primaryKeys = ["day", "packageName"])
data class DayRecord(
    val day: String,
    val packageName: String,
    val usedMs: Long = 0,
    val limitMinutes: Int = 0,
    val unlocks: Int = 0
)
