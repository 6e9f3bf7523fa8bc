/*
 * Starts MainActivity on a wiped database and walks the first-launch steps. It types a name,
 * grants usage access and the overlay, and skips the last two steps, then checks what was saved. A
 * second test shows that a saved name and finished setup send the app straight to Home.
 */
package com.dralevan.app.ui.home

import android.app.AppOpsManager
import android.os.Process
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralevan.app.MainActivity
import com.dralevan.app.data.Prefs
import com.dralevan.app.data.Stats
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.stubs.StandIns
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun setUp() {
        // WorkManager gets a synchronous executor, so any work the app enqueues runs at once on
        // the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val db = AppDatabase.get(app)
        // Room will not clear tables on the main thread, so the clear runs on a helper thread that
        // is joined.
        thread { db.clearAllTables() }.join()
        StandIns.start()
    }

    @After fun tearDown() = StandIns.stop()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun firstLaunchWalksTheStepsAndLandsOnHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Empezar")
            compose.onNodeWithText("Siguiente").assertIsNotEnabled()
            // The name is typed with spaces around it. The assertion after the flow shows it is
            // stored trimmed.
            compose.onNode(hasSetTextAction()).performTextInput("  Lucía ")
            compose.onNodeWithText("Siguiente").assertIsEnabled().performClick()
            // The permission step waits for usage access and the overlay.
            compose.onNodeWithText("Siguiente").assertIsNotEnabled()
            // Usage access is an app op, not a runtime permission. So it is set to allowed on the
            // AppOpsManager shadow for this app's uid and package.
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            ShadowSettings.setCanDrawOverlays(true)
            // Both grants are made outside Compose. The main clock is moved on a second before
            // Next is checked again.
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText("Siguiente").assertIsEnabled().performClick()
            click("Ahora no")
            click("Lo haré luego")
            // Home's no-pact text marks the end of onboarding.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Aún no tienes pacto")).fetchSemanticsNodes().isNotEmpty() }
        }
        assertEquals("Lucía", Prefs.getOwnName(app))
        assertTrue(Prefs.isSetupDone(app))
        // The stats card starts on for someone never asked.
        assertTrue(Stats.isEnabled(app) && Stats.wasAsked(app))
    }

    @Test fun laterLaunchGoesStraightHome() {
        Prefs.setOwnName(app, "Lucía")
        Prefs.setSetupDone(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Aún no tienes pacto")).fetchSemanticsNodes().isNotEmpty() }
            // Empezar must be absent once Home shows, proving the steps were skipped.
            compose.onNodeWithText("Empezar").assertDoesNotExist()
        }
    }
}
