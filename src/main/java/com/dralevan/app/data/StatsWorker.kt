package com.dralevan.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Manda las estadísticas anónimas aprobadas por el usuario. No-op si están desactivadas. */
class StatsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * A false result from send() makes WorkManager schedule a retry instead of ending the run.
     */
    override suspend fun doWork(): Result =
        if (Stats.send(applicationContext)) Result.success() else Result.retry()
}
