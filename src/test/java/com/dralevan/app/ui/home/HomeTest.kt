/*
 * Drives MainActivity under Robolectric to check what Home shows a user who has finished setup.
 * Before each test the database is wiped and setup is marked done. Each test then seeds database
 * rows and usage events and waits for the texts Home should derive from them. Two tests cover the
 * update card for a release published on StandIns.site. One follows it through download, the
 * hand-off to Android's package installer and the web fallback. The other checks that a dismissal
 * lasts across two launches.
 */
package com.dralevan.app.ui.home

import android.Manifest
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dralevan.app.AroundNoon
import com.dralevan.app.MainActivity
import com.dralevan.app.data.History
import com.dralevan.app.data.Prefs
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Baseline
import com.dralevan.app.data.db.DayRecord
import com.dralevan.app.data.db.Friend
import com.dralevan.stubs.StandIns
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val noon = AroundNoon()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db = AppDatabase.get(app)
    private val min = 60_000L

    @Before fun setUp() {
        // Room refuses clearAllTables on the main thread, which is the thread the Robolectric test
        // runs on. So the call runs on a fresh thread that is joined before any seeding starts.
        thread { db.clearAllTables() }.join()
        // With setup marked done, MainActivity opens on Home instead of the onboarding steps.
        Prefs.setSetupDone(app)
        StandIns.start()
    }

    @After fun tearDown() {
        StandIns.stop()
    }

    /**
     * Polls for up to ten seconds for a node whose text equals the argument exactly. Exact
     * matching is why "5 min" does not match inside "25 / 30 min".
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun homeShowsTodayPactStreaksAndTimeWon() {
        val tiktok = "com.example.tiktok"
        val now = System.currentTimeMillis()
        runBlocking {
            // The limited app gets a 30-minute daily limit. The rows are written with runBlocking
            // before launch, so Home finds them on its first load.
            db.appLimitDao().upsert(AppLimit(tiktok, "TikTok", 30))
            db.friendDao().insert(Friend(name = "Ana", generateKey = ByteArray(20), verifyKey = ByteArray(20), addedAt = now - 3 * 86_400_000L))
            // The baseline is 60 minutes, and the two earlier days used 20 minutes each, under the
            // 30-minute limit. That gives (60 − 20) × 2 = 80 minutes won, shown as "1 h 20 min",
            // and a streak and best of 2.
            db.baselineDao().insert(Baseline(tiktok, 60 * min))
            (1..2).forEach { db.dayRecordDao().upsert(DayRecord(History.daysAgo(it), tiktok, 20 * min, 30)) }
        }
        // 25 minutes in TikTok this morning, as Android's usage events tell it.
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // A resume at now − 60 min and a pause at now − 35 min bound one 25-minute session. The
        // shadow UsageStatsManager hands these events to the app's queries.
        usage.addEvent(tiktok, now - 60 * min, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(tiktok, now - 35 * min, UsageEvents.Event.ACTIVITY_PAUSED)

        ActivityScenario.launch(MainActivity::class.java).use {
            // 25 minutes used against the 30-minute limit. The near-limit warning and the "5 min"
            // (30 − 25) come from the same pair of numbers.
            waitFor("25 / 30 min")
            waitFor("TikTok está cerca de su límite.")
            waitFor("5 min")
            // A single friend row is enough for Home to report that the friend holds the user's
            // key.
            waitFor("Ana tiene tu llave")
            waitFor("Streak: 2 days in a row under limit. Best: 2.")
            // Two days at 20 minutes against a 60-minute habit.
            waitFor("1 h 20 min")
            // The two days are the DayRecord rows at History.daysAgo(1) and daysAgo(2). Today's 25
            // minutes are not in the 80-minute total.
            waitFor("en los últimos 2 días")
            // History is Pro: without it the button leads to the Pro page.
            compose.onNodeWithText("Your week (Pro) →").performClick()
            waitFor("El historial es de Pro")
        }
    }

    /**
     * The release has version code 103 and name 1.0.3, and Home offers it as newer. The APK is
     * 300,000 bytes of a repeating byte pattern, so the cached file's length checks the whole
     * download.
     */
    @Test fun newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        val apk = ByteArray(300_000) { it.toByte() }
        StandIns.site.publish(103, "1.0.3", apk)
        // Notification permission is granted before launch, so the update flow runs with it held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Hay una versión nueva: 1.0.3")
            // Without leave to install packages, Android's setting is asked for first.
            compose.onNodeWithText("Actualizar").performClick()
            waitFor("Dar permiso")
            // Allowing package-install requests on the package manager shadow lets the second tap
            // go on to download and install.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("Actualizar").performClick()
            waitFor("Confirma en la ventana de Android. La app se cerrará y te avisará para abrirla.")
            val installer = app.packageManager.packageInstaller
            // After the second tap, exactly one installer session is open, the APK path was
            // fetched once, and update.apk in the cache dir holds all 300,000 bytes.
            assertEquals(1, installer.allSessions.size)
            assertEquals(1, StandIns.site.fetched["/dralevan/dralevan.apk"])
            assertEquals(apk.size.toLong(), app.cacheDir.resolve("update.apk").length())
            // With the site out of reach, the web page is left as the way to update.
            StandIns.stop()
            compose.onNodeWithText("Volver a intentarlo").performClick()
            waitFor("Descargar desde la web")
            compose.onNodeWithText("Descargar desde la web").performClick()
            assertEquals(Uri.parse("https://www.app-site.example/dralevan/instalar"), shadowOf(app).nextStartedActivity.data)
        }
    }

    // JUnit's default order runs this before the test above leaves the card past Idle.
    @Test fun dismissedReleaseStaysHidden() {
        // Only the offer and its dismissal are checked here, so a ten-byte file is enough.
        StandIns.site.publish(103, "1.0.3", ByteArray(10))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Hay una versión nueva: 1.0.3")
            compose.onNodeWithText("Ahora no").performClick()
        }
        // A second launch checks that the dismissal outlives the first activity.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waiting for Home's no-pact text first proves the screen has loaded. Without it, the
            // absence check below could pass only because nothing had been drawn yet.
            waitFor("Aún no tienes pacto")
            compose.onNodeWithText("Hay una versión nueva: 1.0.3").assertDoesNotExist()
        }
    }
}
