/*
 * Exposes only the newest challenge: observeLatest emits the row with the highest createdAt, or
 * null when the table is empty, and re-emits after any change.
 */
package com.dralevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChallengeDao {
    @Query("SELECT * FROM challenges ORDER BY createdAt DESC LIMIT 1")
    fun observeLatest(): Flow<Challenge?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(challenge: Challenge)

    @Query("DELETE FROM challenges WHERE id = :id")
    suspend fun delete(id: String)
}
