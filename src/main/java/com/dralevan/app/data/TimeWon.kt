package com.dralevan.app.data

import android.content.Context

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Baseline
import com.dralevan.app.data.db.DayRecord
import com.dralevan.app.util.UsageStatsHelper

/**
 * "Has ganado X" — compares each restricted app's recorded daily usage against
 * its average over the WINDOW_DAYS *before restrictions started*.
 *
 * The baseline is captured once, lazily: when an app is first restricted, the
 * preceding WINDOW_DAYS of usage is averaged and frozen into the baselines table.
 * From then on, won time accumulates from the day records of every app that has
 * a baseline.
 */
object TimeWon {

    const val WINDOW_DAYS = 7

    /** A baseline has never even been measured; build it from history. */
    suspend fun ensureBaselines(context: Context, db: AppDatabase, limits: List<AppLimit>) {
        val dao = db.baselineDao()
        val existing = dao.getAll().map { it.packageName }.toSet()
        // Baselines already stored are never recomputed; only packages without one are measured.
        val missing = limits.map { it.packageName }.filter { it !in existing }
        if (missing.isEmpty()) return

        // One breakdown covers every missing app for the window.
        val avgByApp = UsageStatsHelper.dailyAverageMs(context, WINDOW_DAYS)
        // An app with no usage in the window gets a zero baseline, so all of its later use counts
        // as negative won time.
        missing.forEach { pkg ->
            dao.insert(Baseline(pkg, avgByApp[pkg] ?: 0L))
        }
    }

    data class Summary(
        val days: Int,
        val wonMs: Long,
        val beforePerDayMs: Long,     // baseline daily usage of the apps recorded in the window
        val nowPerDayMs: Long,        // recent daily average, all tracked apps
        val totalWonMs: Long,         // won across every complete recorded day
    )

    suspend fun summary(db: AppDatabase): Summary {
        val baselines = db.baselineDao().getAll().associate { it.packageName to it.avgDailyMs }
        val records = db.dayRecordDao().since("0000-00-00")
        return summaryOf(records, baselines)
    }

    /**
     * Pure core — all the numbers the UI shows, computed from already-loaded data.
     */
    fun summaryOf(records: List<DayRecord>, baselines: Map<String, Long>, window: Int = WINDOW_DAYS): Summary {
        val today = History.dayKey()

        // WON: the last `window` complete days only, against the baseline OF EACH
        // TRACKED APP. won += (baseline - used) for every app-day record.
        val eligible = records.filter { it.day < today && it.packageName in baselines }
        // A day counts only if it has at least one eligible record, so gaps in history stretch the
        // window further back.
        val complete = eligible
            .groupBy { it.day }
            .keys.sortedDescending().take(window).toSet()
        val recent = eligible.filter { it.day in complete }

        val days = complete.size
        // getValue cannot miss, since eligible keeps only packages with a baseline. Integer
        // division: baselines of 60 and 30 min over 2 days give 45 min per day.
        val baselinePerDay = if (days == 0) 0L else recent.sumOf { baselines.getValue(it.packageName) } / days
        val nowPerDay = if (days == 0) 0L else recent.sumOf { it.usedMs } / days
        val wonMs = wonTotal(baselines, recent)

        // All-time won: every complete day on record.
        val totalWonMs = wonTotal(baselines, eligible)

        return Summary(days, wonMs, baselinePerDay, nowPerDay, totalWonMs)
    }

    /**
     * Won time goes negative when usage exceeds the baseline: a 60 min baseline with 80 min used
     * adds -20 min.
     */
    private fun wonTotal(baselines: Map<String, Long>, records: List<DayRecord>): Long =
        records.sumOf { baselines.getValue(it.packageName) - it.usedMs }
}
