/*
 * Room row holding one package's average daily use in milliseconds, stamped by default with its
 * creation time.
 */
package com.dralevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "baselines")
data class Baseline(
    @PrimaryKey val packageName: String,
    val avgDailyMs: Long,
    val measuredAt: Long = System.currentTimeMillis()
)
