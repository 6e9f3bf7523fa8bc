/*
 * One grant per package; cleanExpired deletes rows whose expiresAt is strictly before now.
 */
package com.dralevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UnlockGrantDao {
    /**
     * REPLACE overwrites any existing grant for that package.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(grant: UnlockGrant)

    /**
     * Expired grants still come back here until cleaned; no row gives null.
     */
    @Query("SELECT * FROM unlock_grants WHERE packageName = :pkg")
    suspend fun get(pkg: String): UnlockGrant?

    @Query("DELETE FROM unlock_grants WHERE expiresAt < :now")
    suspend fun cleanExpired(now: Long)
}
