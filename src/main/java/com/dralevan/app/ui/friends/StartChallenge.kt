/*
 * Starts a challenge for the app limit's package, passing its display name and the chosen minutes
 * and days to Challenges.start.
 */
package com.dralevan.app.ui.friends

import com.dralevan.app.data.Challenges
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit

internal class StartChallenge(
    private val db: AppDatabase,
    private val app: AppLimit,
    private val minutes: Int,
    private val days: Int,
) {
    suspend fun execute() {
        Challenges.start(db, app.packageName, app.appName, minutes, days)
    }
}
