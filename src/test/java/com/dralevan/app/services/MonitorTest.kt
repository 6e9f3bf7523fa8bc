/*
 * Each test grants usage access and overlay permission, runs the application's onCreate, and
 * builds the UsageMonitorService it starts. It then feeds usage events to the shadow
 * UsageStatsManager, calls tick, and checks the blocked package, the block screen's texts and the
 * reason TamperGuard saves. AroundNoon keeps use from the last minutes on today's date, and unlock
 * codes come from TOTPManager over the same key the friend holds.
 */
package com.dralevan.app.services

import android.app.AppOpsManager
import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Intent
import android.app.Application
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dralevan.app.AroundNoon
import com.dralevan.app.DraleVanApplication
import com.dralevan.app.data.History
import com.dralevan.app.data.Schedules
import com.dralevan.app.data.StrictMode
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Friend
import com.dralevan.app.util.TamperGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The monitor service (J4) and its tamper guard (J18), one pass at a time through tick(). */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val noon = AroundNoon()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(app)
    private val events get() = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    /**
     * The friend's verify key; the test computes its unlock codes from these same bytes.
     */
    private val key = ByteArray(32) { it.toByte() }
    private lateinit var service: UsageMonitorService

    /**
     * Room calls run on Dispatchers.IO, blocking the test thread until they return.
     */
    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }
    /**
     * Sets the app op that the usage access check reads for this app's uid; MODE_IGNORED stands
     * for access taken away.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    /**
     * tick is a suspend method, run to completion on the test thread.
     */
    private fun tick() = runBlocking { service.tick() }
    /** The service's coroutines run on the main looper, which waitUntil alone doesn't turn. */
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * atLeastOneRootRequired = false makes this return false rather than fail when no compose root
     * is showing, as after the block screen is taken away.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()
    /** [minutes] of use of the game, up to now, which leaves it in front. */
    private fun play(minutes: Int) = events.addEvent("com.game", System.currentTimeMillis() - minutes * 60_000L, Event.ACTIVITY_RESUMED)

    @Before fun start() {
        io { db.clearAllTables() }
        usageAccess(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        // With both permissions the app starts the monitor as it starts.
        (app as DraleVanApplication).onCreate()
        // The service intent the application started is reused, so the service gets the same
        // intent; startCommand(0, 1) delivers it once.
        val started = shadowOf(app).nextStartedService
        assertEquals(UsageMonitorService::class.java.name, started.component!!.className)
        service = Robolectric.buildService(UsageMonitorService::class.java, started).create().startCommand(0, 1).get()
    }

    /**
     * Adds the friend Bea, who holds the shared key, and a limit for the game.
     */
    private fun friendAndGame(limitMinutes: Int) = io {
        db.friendDao().insert(Friend(name = "Bea", generateKey = ByteArray(32), verifyKey = key))
        db.appLimitDao().upsert(AppLimit("com.game", "Juego", limitMinutes))
    }

    /**
     * With a 1-minute limit and 2 minutes played, the title reads "2 de 1 min". The wrong code is
     * the right one plus 1, wrapped and padded to six digits, so it always differs: 999999 gives
     * 000000.
     */
    @Test fun appPastItsLimitIsBlockedUntilAFriendsKeyOpensItForFiveMinutes() {
        friendAndGame(limitMinutes = 1)
        play(2)
        tick()
        assertEquals("com.game", service.blocked)
        rule.onNodeWithText("Juego · 2 de 1 min").assertExists()
        rule.onNodeWithText("Pídele la llave a Bea").assertExists()
        val good = TOTPManager.currentCode(key)
        rule.onNode(hasSetTextAction()).performTextInput(((good.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        rule.onNodeWithText("Abrir 5 minutos").performScrollTo().performClick()
        // The key check runs in a coroutine on the main looper, so the test waits with until.
        until { shows("Esa llave no vale") }
        rule.onNode(hasSetTextAction()).performTextInput(good)
        rule.onNodeWithText("Abrir 5 minutos").performScrollTo().performClick()
        until { service.blocked == null }
        // Opening with the key counts one unlock in today's record for the game.
        assertEquals(1, io { db.dayRecordDao().get(History.dayKey(), "com.game") }!!.unlocks)
        val grant = io { db.unlockGrantDao().get("com.game") }!!
        // The grant must end between 4 minutes and UNLOCK_MS from now.
        assertTrue(grant.expiresAt - System.currentTimeMillis() in 4 * 60_000L..UsageMonitorService.UNLOCK_MS)
        // Still in the game, still over the limit: the grant keeps it open.
        tick()
        assertNull(service.blocked)
    }

    @Test fun closedHoursBlockAnAppUnderItsLimit() {
        val now = Schedules.minutesNow()
        // The closed hours run from now to 60 minutes later, wrapped at 1440: at 1410 the end is
        // 30. One minute of play is under the 60-minute limit, yet the game is blocked.
        io { db.appLimitDao().upsert(AppLimit("com.game", "Juego", 60, scheduleStart = now, scheduleEnd = (now + 60) % 1440)) }
        play(1)
        tick()
        assertEquals("com.game", service.blocked)
        rule.onNodeWithText("Juego · horario").assertExists()
        rule.onNodeWithText("Tu horario la cierra ${Schedules.describe(now, (now + 60) % 1440)}.").assertExists()
        // Leaving for another app takes the block screen away.
        events.addEvent("com.other", System.currentTimeMillis() - 1, Event.ACTIVITY_RESUMED)
        tick()
        assertNull(service.blocked)
        assertFalse(shows("Juego · horario"))
    }

    /**
     * The first tick with a friend arms the guard, and one tick without usage access saves that
     * reason.
     */
    @Test fun withAFriendARemovedPermissionBlocksWithItsReason() {
        friendAndGame(limitMinutes = 60)
        tick()
        assertTrue(TamperGuard.isArmed(app))
        usageAccess(AppOpsManager.MODE_IGNORED)
        tick()
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // The reason stays after the permission is back, and blocks a limited app under its limit.
        play(1)
        tick()
        assertEquals("com.game", service.blocked)
        rule.onNodeWithText(TamperGuard.REASON_USAGE_ACCESS).assertExists()
    }

    @Test fun manualClockBlocksAndAStoppedServiceIsKept() {
        friendAndGame(limitMinutes = 60)
        // AUTO_TIME 0 means a clock set by hand.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        play(1)
        tick()
        rule.onNodeWithText(TamperGuard.REASON_MANUAL_CLOCK).assertExists()
        // The clock reason lasts only while the clock is manual.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        // The boot count is set before this tick, so the following tick runs on the same boot, as
        // the stopped-service check needs.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        tick()
        assertNull(TamperGuard.savedReason(app))
        // No beat for 16 minutes on the same boot.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 16 * 60_000L)
        // After 16 minutes with no beat, this tick saves REASON_SERVICE_STOPPED.
        tick()
        assertEquals(TamperGuard.REASON_SERVICE_STOPPED, TamperGuard.savedReason(app))
    }

    @Test fun strictModeRemovedInAndroidSettingsIsKeptNotWhenTurnedOffInTheApp() {
        friendAndGame(limitMinutes = 60)
        tick()
        fun adminRemoved() {
            // Sends the admin-disabled broadcast to StrictAdminReceiver and idles the main looper
            // so it is delivered before the check.
            app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(ComponentName(app, StrictAdminReceiver::class.java)))
            shadowOf(Looper.getMainLooper()).idle()
        }
        StrictMode.enableIntent(app)
        // Turning strict mode off in the app first means the later removal saves no reason;
        // removal while it is still on saves REASON_STRICT_OFF.
        StrictMode.disable(app)
        adminRemoved()
        assertNull(TamperGuard.savedReason(app))
        StrictMode.enableIntent(app)
        adminRemoved()
        assertEquals(TamperGuard.REASON_STRICT_OFF, TamperGuard.savedReason(app))
    }
}
