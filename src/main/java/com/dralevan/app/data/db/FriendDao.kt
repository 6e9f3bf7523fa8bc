/*
 * Room access to the friends table: insert, a live list ordered by addedAt, a one-shot unordered
 * read, deletes and single-column updates.
 */
package com.dralevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendDao {
    @Insert
    suspend fun insert(friend: Friend): Long

    @Query("SELECT * FROM friends ORDER BY addedAt")
    fun observeAll(): Flow<List<Friend>>

    @Query("SELECT * FROM friends")
    suspend fun getAll(): List<Friend>

    @Query("DELETE FROM friends WHERE id = :id")
    suspend fun deleteById(id: Long)

    @androidx.room.Delete
    suspend fun delete(friend: Friend)

    /**
     * The increment runs inside SQL, so callers need not read the row first; an unknown id updates
     * nothing.
     */
    @Query("UPDATE friends SET keysGiven = keysGiven + 1 WHERE id = :id")
    suspend fun countKey(id: Long)

    @Query("UPDATE friends SET screenTimeCode = :code WHERE id = :id")
    suspend fun setScreenTimeCode(id: Long, code: String)
}
