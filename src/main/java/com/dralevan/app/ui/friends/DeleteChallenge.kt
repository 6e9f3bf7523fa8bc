/*
 * Deletes one stored challenge from the database by its id when executed.
 */
package com.dralevan.app.ui.friends

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Challenge

internal class DeleteChallenge(
    private val db: AppDatabase,
    private val challenge: Challenge,
) {
    suspend fun execute() {
        db.challengeDao().delete(challenge.id)
    }
}
