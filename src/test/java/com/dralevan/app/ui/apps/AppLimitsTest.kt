package com.dralevan.app.ui.apps

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralevan.app.AroundNoon
import com.dralevan.app.MainActivity
import com.dralevan.app.data.Prefs
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Friend
import com.dralevan.stubs.StandIns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The limits tab (J3) from the app's start, at the default size where a dialog has a text field:
 * robolectric#8460 freezes those under a size qualifier. The screen's coroutines resume on the test
 * thread, as on a phone's main thread: the rule's default dispatcher resumes them on the thread that
 * loaded the apps, and the picker's list then sometimes never reached its dialog.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppLimitsTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    @get:Rule val noon = AroundNoon()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = AppDatabase.get(app)
    private val min = 60_000L
    private val usage get() = shadowOf(app.getSystemService(UsageStatsManager::class.java))

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        io { db.clearAllTables() }
        Prefs.setSetupDone(app)
        StandIns.start()
    }

    @After fun tearDown() = StandIns.stop()

    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }

    private fun limit(pkg: String) = io { db.appLimitDao().get(pkg) }

    /** An installed app with a launcher entry. */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Waits for [text], driving frames, so the coroutines queued on the test dispatcher run. */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun minutes(value: String) = compose.onNode(hasSetTextAction()).performTextReplacement(value)

    private fun limitsTab(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        waitFor("Límites")
        click("Límites")
        waitFor("Tus límites")
        block(it)
    }

    @Test fun pickAnAppGiveItMinutesLowerAndRemoveWithoutFriends() {
        install("com.example.tiktok", "TikTok")
        install("com.example.maps", "Mapas")
        val now = System.currentTimeMillis()
        usage.addEvent("com.example.tiktok", now - 60 * min, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.example.tiktok", now - 35 * min, UsageEvents.Event.ACTIVITY_PAUSED)
        limitsTab {
            waitFor("Aún no tienes límites")
            click("Añadir app")
            waitFor("Mapas")
            click("TikTok")
            minutes("45")
            click("Añadir")
            waitFor("Hoy 25 min")
            assertEquals(45, limit("com.example.tiktok")?.dailyLimitMinutes)
            waitFor("1 de 3 apps limitadas")
            // Lowering never asks for a key.
            click("Cambiar")
            minutes("20")
            click("Guardar")
            compose.waitUntil(5_000) { limit("com.example.tiktok")?.dailyLimitMinutes == 20 }
            // Without friends, removing applies at once.
            compose.onNode(hasContentDescription("Más opciones de TikTok")).performClick()
            click("Quitar esta app")
            compose.waitUntil(5_000) { limit("com.example.tiktok") == null }
            waitFor("Aún no tienes límites")
        }
    }

    @Test fun raisingPausingAndRemovingNeedAFriendsKey() {
        val verify = ByteArray(20) { 7 }
        io {
            db.friendDao().insert(Friend(name = "Ana", generateKey = ByteArray(20), verifyKey = verify))
            db.appLimitDao().upsert(AppLimit("com.example.tiktok", "TikTok", 20))
        }
        limitsTab {
            waitFor("TikTok")
            click("Cambiar")
            minutes("40")
            click("Guardar")
            waitFor("Para subir TikTok a 40 min al día necesitas la llave de un amigo.")
            assertEquals(20, limit("com.example.tiktok")?.dailyLimitMinutes)
            compose.onNode(hasSetTextAction()).performTextInput(TOTPManager.currentCode(verify))
            click("Confirmar")
            compose.waitUntil(5_000) { limit("com.example.tiktok")?.dailyLimitMinutes == 40 }
            // Pausing and removing wait for a key too; cancelling leaves the limit as it was.
            for ((option, reason) in listOf("Poner en pausa" to "Poner en pausa el límite", "Quitar esta app" to "Quitar el límite")) {
                compose.onNode(hasContentDescription("Más opciones de TikTok")).performClick()
                click(option)
                waitFor(reason)
                click("Cancelar")
            }
            assertEquals(AppLimit("com.example.tiktok", "TikTok", 40, true), limit("com.example.tiktok"))
        }
    }

    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun aFourthAppAndAScheduleLeadToPro() {
        io { listOf("a", "b", "c").forEach { db.appLimitDao().upsert(AppLimit("com.example.$it", "App $it", 30)) } }
        limitsTab {
            waitFor("3 de 3 apps limitadas")
            compose.onNodeWithText("Añadir app").assertDoesNotExist()
            click("Descubrir Pro")
            waitFor("Más de 3 apps es de Pro")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            waitFor("3 de 3 apps limitadas")
            compose.onAllNodes(hasText("Horario"))[0].performClick()
            waitFor("Los horarios son de Pro")
        }
    }

    // Tall enough to show the suggestions unscrolled (a scroll's coroutine would wait on the test
    // dispatcher); 320dp wide, where a dialog's text field idles.
    @Config(qualifiers = "w320dp-h2400dp")
    @Test fun suggestionsComeFromRecentUseOfAppsNotLimited() {
        install("com.example.youtube", "YouTube")
        install("com.example.tiktok", "TikTok")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // 140 minutes of YouTube two days ago and of TikTok three days ago: 20 minutes a day over
        // the week.
        for ((days, pkg) in listOf(3 to "com.example.tiktok", 2 to "com.example.youtube")) {
            val start = System.currentTimeMillis() - days * 86_400_000L
            usage.addEvent(pkg, start, UsageEvents.Event.ACTIVITY_RESUMED)
            usage.addEvent(pkg, start + 140 * min, UsageEvents.Event.ACTIVITY_PAUSED)
        }
        io { db.appLimitDao().upsert(AppLimit("com.example.tiktok", "TikTok", 30)) }
        limitsTab {
            val offer = hasText("Limitar a 15 min")
            waitFor("Limitar a 15 min")
            waitFor("20 min al día de media")
            // TikTok already has a limit, so only YouTube is offered (one node), at three quarters of its use.
            compose.onNode(offer).performClick()
            click("Añadir")
            compose.waitUntil(5_000) { limit("com.example.youtube")?.dailyLimitMinutes == 15 }
            compose.waitUntil(5_000) { compose.onAllNodes(offer).fetchSemanticsNodes().isEmpty() }
        }
    }
}
