/*
 * Room row for a challenge on one package, keyed by id, holding dailyMinutes, startDay and a day
 * count, with createdAt used to order challenges.
 */
package com.dralevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "challenges")
data class Challenge(
    @PrimaryKey val id: String,
    val packageName: String,
    val appName: String,
    val dailyMinutes: Int,
    val startDay: String,
    val days: Int,
    val createdAt: Long = System.currentTimeMillis()
)
