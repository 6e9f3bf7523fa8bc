/*
 * Declares the app's single Room database and its DAOs; Room generates the implementation.
 */
package com.dralevan.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's one Room database; [get] hands out a single instance per process. */
@Database(
    entities = [
        AppLimit::class, Baseline::class, Challenge::class, DayRecord::class,
        Friend::class, PactGroup::class, UnlockGrant::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appLimitDao(): AppLimitDao
    abstract fun baselineDao(): BaselineDao
    abstract fun challengeDao(): ChallengeDao
    abstract fun dayRecordDao(): DayRecordDao
    abstract fun friendDao(): FriendDao
    abstract fun pactGroupDao(): PactGroupDao
    abstract fun unlockGrantDao(): UnlockGrantDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile field is read without the lock, then checked again
         * inside it so that two racing threads build only one instance. The application context
         * keeps no Activity alive.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "dralevan.db")
                .build().also { instance = it }
        }
    }
}
