/*
 * Reads and writes per-app daily usage rows keyed by day plus package; upsert replaces an existing
 * pair.
 */
package com.dralevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DayRecordDao {
    @Query("SELECT * FROM day_records WHERE day = :day AND packageName = :pkg")
    suspend fun get(day: String, pkg: String): DayRecord?

    @Query("SELECT * FROM day_records WHERE day >= :fromDay ORDER BY day")
    suspend fun since(fromDay: String): List<DayRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: DayRecord)

    /**
     * day is compared and sorted as text, so since and days follow calendar order only if the day
     * strings sort that way.
     */
    @Query("SELECT DISTINCT day FROM day_records ORDER BY day")
    suspend fun days(): List<String>
}
