package com.dralevan.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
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
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.db.PactGroup
import com.dralevan.app.ui.friends.IncomingPact
import com.dralevan.stubs.StandIns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainNav from the app's start: onboarding, tabs, back, pact links and every route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class NavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val home = "Aún no tienes pacto"
    private val badInvite = "Esta invitación no vale"

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandIns.start()
        IncomingPact.text.value = null
    }

    @After fun tearDown() = StandIns.stop()

    private fun setupDone() {
        Prefs.setOwnName(app, "Lucía")
        Prefs.setSetupDone(app)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app with [uri] as its data; a route's own link opens that route on a fresh task. */
    private fun launch(uri: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(uri?.let(Uri::parse))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
    )

    private fun backLeaves(s: ActivityScenario<MainActivity>): Boolean {
        var leaves = false
        s.onActivity { leaves = !it.onBackPressedDispatcher.hasEnabledCallbacks() }
        return leaves
    }

    @Test fun homeTabsSwitchAndBackLeaves() {
        setupDone()
        launch().use { s ->
            waitFor(home)
            // Onboarding is not left under Home: back from Home leaves the app.
            assertTrue(backLeaves(s))
            compose.onNodeWithText("Límites").performClick()
            waitFor("Tus límites")
            compose.onNodeWithText("Juntos").performClick()
            waitFor("Cada pacto tiene sus llaves")
            // A tab switch keeps only Home below: one back returns there.
            assertFalse(backLeaves(s))
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor(home)
            assertTrue(backLeaves(s))
        }
    }

    @Test fun pactLinkOpensAcceptButNotDuringOnboarding() {
        launch("dralevan://pair?d=nada").use {
            waitFor("Empezar")
            compose.onNodeWithText(badInvite).assertDoesNotExist()
        }
        setupDone()
        launch("dralevan://pair?d=nada").use { waitFor(badInvite) }
        // A link pasted on the pair screen opens it too.
        launch("android-app://androidx.navigation/pair").use {
            waitFor("Sellad el pacto")
            compose.onNode(hasSetTextAction() and hasText("Pega aquí el enlace")).performTextInput("https://x.example/dralevan/pacto#nada")
            compose.onNodeWithText("Abrir").performClick()
            waitFor(badInvite)
        }
    }

    @Test fun everyRouteOpensItsScreen() {
        setupDone()
        val db = AppDatabase.get(app)
        val friendId = runBlocking(Dispatchers.IO) {
            db.pactGroupDao().insert(PactGroup("g1", "Los del piso", ByteArray(32) { 3 }))
            db.friendDao().insert(Friend(name = "Bea", generateKey = ByteArray(20) { 1 }, verifyKey = ByteArray(20) { 2 }))
        }
        val screens = mapOf(
            Routes.HOME to home,
            Routes.LIMITS to "Tus límites",
            Routes.FRIENDS to "Cada pacto tiene sus llaves",
            Routes.PAIR to "Sellad el pacto",
            Routes.SETTINGS to "Modo estricto",
            Routes.HISTORY to "Historial",
            Routes.ACCEPT to badInvite,
            Routes.generate(friendId) to "Bea",
            Routes.groupKey("g1", "m1", "Ana Gil") to "Ana Gil",
            Routes.pro(com.dralevan.app.ui.pro.ProFeature.SCHEDULE) to "Los horarios son de Pro",
        )
        for ((route, text) in screens) {
            launch("android-app://androidx.navigation/$route").use { waitFor(text) }
        }
    }
}
