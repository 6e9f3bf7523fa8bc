/*
 * Room access to pact_groups keyed by string id: insert, a live list by joinedAt, a one-shot read,
 * delete and counter increment.
 */
package com.dralevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PactGroupDao {
    /**
     * The default conflict strategy aborts, so inserting an existing pact id throws instead of
     * replacing it.
     */
    @Insert
    suspend fun insert(group: PactGroup)

    @Query("SELECT * FROM pact_groups ORDER BY joinedAt")
    fun observeAll(): Flow<List<PactGroup>>

    @Query("SELECT * FROM pact_groups")
    suspend fun getAll(): List<PactGroup>

    @Query("DELETE FROM pact_groups WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE pact_groups SET keysGiven = keysGiven + 1 WHERE id = :id")
    suspend fun countKey(id: String)
}
