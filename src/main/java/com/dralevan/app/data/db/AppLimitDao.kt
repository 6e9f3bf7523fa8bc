/*
 * Reads and writes app_limits by package name; observeAll re-emits the list, sorted by appName,
 * whenever the table changes.
 */
package com.dralevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppLimitDao {
    @Query("SELECT * FROM app_limits ORDER BY appName")
    fun observeAll(): Flow<List<AppLimit>>

    @Query("SELECT * FROM app_limits WHERE enabled = 1")
    suspend fun getEnabled(): List<AppLimit>

    @Query("SELECT * FROM app_limits WHERE packageName = :pkg")
    suspend fun get(pkg: String): AppLimit?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(limit: AppLimit)

    @Query("DELETE FROM app_limits WHERE packageName = :pkg")
    suspend fun delete(pkg: String)
}
