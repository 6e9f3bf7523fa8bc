package com.dralevan.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Renueva la licencia Pro; si no lo consigue, pide reintentar.
 */
class LicenseWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Returning retry lets WorkManager run this again later with backoff instead of failing.
     */
    override suspend fun doWork(): Result =
        if (Pro.renewIfNeeded(applicationContext)) Result.success() else Result.retry()
}
