/*
 * Reads all baselines or stores one; inserting for a package that already has a baseline replaces
 * it.
 */
package com.dralevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BaselineDao {
    @Query("SELECT * FROM baselines")
    suspend fun getAll(): List<Baseline>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(baseline: Baseline)
}
