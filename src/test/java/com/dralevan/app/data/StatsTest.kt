package com.dralevan.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.stubs.StandIns
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun setUp() {
        // The test WorkManager must be set up before anything enqueues the daily send; the
        // synchronous executor runs a job on the calling thread once the test driver marks it
        // ready.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val db = AppDatabase.get(app)
        // Room refuses clearAllTables on the main thread, so it runs on a separate thread that the
        // test joins before going on.
        thread { db.clearAllTables() }.join()
        // This single limit is what the first report's limits count of 1 and its apps list are
        // checked against.
        runBlocking { db.appLimitDao().upsert(AppLimit("com.example.tiktok", "TikTok", 30)) }
        StandIns.start()
    }

    @After fun tearDown() = StandIns.stop()

    /**
     * Looks the daily send up by its unique work name: the list is empty while consent was never
     * given, and its one entry turns CANCELLED once consent is withdrawn.
     */
    private fun daily() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("screenpact-stats").get()

    /**
     * single() needs exactly one daily job; meeting its constraints and its period delay makes the
     * test driver run one period of it now.
     */
    private fun runDaily() {
        val work = daily().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 seconds), and returns quietly if fewer than n
     * reports arrive, leaving the next assertions to fail.
     */
    private fun awaitReports(n: Int) {
        repeat(200) { if (StandIns.stats.received.size >= n) return; Thread.sleep(25) }
    }

    /**
     * Runs one StatsWorker directly, outside WorkManager, so the Result it returns can be
     * asserted.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<StatsWorker>(app).build().doWork() }

    @Test fun withConsentTheDailySendReachesTheCollectorAndClearsTheCounters() {
        Stats.setEnabled(app, true)
        // Two LIMIT_ADDED and one PACT_SEALED must come back as limit_added 2 and pact_sealed 1.
        repeat(2) { Stats.count(app, Stats.Event.LIMIT_ADDED) }
        Stats.count(app, Stats.Event.PACT_SEALED)
        runDaily()
        awaitReports(1)
        val report = StandIns.stats.received.single()
        assertEquals(2, report.getJSONObject("events").getInt("limit_added"))
        assertEquals(1, report.getJSONObject("events").getInt("pact_sealed"))
        assertEquals(1, report.getInt("limits"))
        assertEquals("com.example.tiktok", report.getJSONArray("apps").getString(0))
        // The next day's report starts from zero, under the same anonymous id.
        runDaily()
        awaitReports(2)
        // The second report must carry the first report's sid.
        val next = StandIns.stats.received[1]
        assertEquals(0, next.getJSONObject("events").getInt("limit_added"))
        assertEquals(report.getString("sid"), next.getString("sid"))
    }

    /**
     * Without consent count keeps nothing, no daily work is enqueued, and a direct worker run
     * still returns success.
     */
    @Test fun withoutConsentNothingIsCountedOrSent() {
        Stats.count(app, Stats.Event.LIMIT_ADDED)
        assertTrue(daily().isEmpty())
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // Withdrawing consent stops the daily send and forgets what was counted.
        Stats.setEnabled(app, true)
        Stats.count(app, Stats.Event.LIMIT_ADDED)
        Stats.setEnabled(app, false)
        assertEquals(WorkInfo.State.CANCELLED, daily().single().state)
        // A run while consent is off returns success without sending, since the collector ends up
        // holding a single report.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        Stats.setEnabled(app, true)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The count made before consent was withdrawn was dropped, so the report sent after
        // re-enabling reads 0.
        assertEquals(0, StandIns.stats.received.single().getJSONObject("events").getInt("limit_added"))
    }

    @Test fun aFailedSendIsRetriedWithTheCountersKept() {
        Stats.setEnabled(app, true)
        Stats.count(app, Stats.Event.UNLOCKED)
        StandIns.stop()
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        StandIns.start()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, StandIns.stats.received.single().getJSONObject("events").getInt("unlocked"))
    }
}
