package com.dralevan.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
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

/** MainNav from the app's start: onboarding, tabs, back, pact links and the routes Home and Friends open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class NavigationTest {
    /**
     * An empty rule, since each test opens its own activities through ActivityScenario, some more
     * than once.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The text Home shows while there is no friend.
     */
    private val home = "Aún no tienes pacto"
    private val badInvite = "Esta invitación no vale"

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandIns.start()
        // IncomingPact.text is shared state that outlives a test; clearing it keeps a link from an
        // earlier test from opening the accept screen.
        IncomingPact.text.value = null
        runBlocking(Dispatchers.IO) { AppDatabase.get(app).clearAllTables() }
    }

    @After fun tearDown() = StandIns.stop()

    private fun setupDone() {
        Prefs.setOwnName(app, "Lucía")
        Prefs.setSetupDone(app)
    }

    /**
     * Waits up to 5 seconds for any node whose text contains [text].
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The intent has ACTION_VIEW either way; a null uri leaves its data empty, which is a plain
     * start.
     */
    private fun launch(uri: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(uri?.let(Uri::parse)))

    /**
     * When no back callback is enabled, a back press falls through and leaves the activity; this
     * reads that on the main thread.
     */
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
            // Sends back through the dispatcher, as the system back button does.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor(home)
            assertTrue(backLeaves(s))
        }
    }

    @Test fun pactLinkOpensAcceptButNotDuringOnboarding() {
        // An invalid pair link is ignored while onboarding runs: the invalid-invite message must
        // not show.
        launch("dralevan://pair?d=nada").use {
            waitFor("Empezar")
            compose.onNodeWithText(badInvite).assertDoesNotExist()
        }
        setupDone()
        // After setup the same link opens the accept screen, which rejects its data.
        launch("dralevan://pair?d=nada").use { waitFor(badInvite) }
        // A link pasted on the pair screen opens it too.
        launch().use {
            waitFor(home)
            compose.onNodeWithText("Sellar un pacto").performClick()
            waitFor("Sellad el pacto")
            // A pasted web link with the data in its fragment goes down the same path as the pair
            // link.
            compose.onNode(hasSetTextAction() and hasText("Pega aquí el enlace")).performTextInput("https://x.example/dralevan/pacto#nada")
            compose.onNodeWithText("Abrir").performClick()
            waitFor(badInvite)
        }
    }

    @Test fun homeAndFriendsOpenTheirRoutes() {
        setupDone()
        launch().use { s ->
            fun back(to: String) {
                s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                waitFor(to)
            }
            waitFor(home)
            // The settings entry is found by its content description, not by a text.
            compose.onNode(hasContentDescription("Ajustes")).performClick()
            waitFor("Modo estricto")
            back(home)
            compose.onNodeWithText("Sellar un pacto").performClick()
            waitFor("Sellad el pacto")
            back(home)
            runBlocking(Dispatchers.IO) {
                // The friend is added to the database while the app runs; pairedRemotely = true is
                // what brings up the 24 h wait.
                AppDatabase.get(app).friendDao().insert(Friend(name = "Bea", generateKey = ByteArray(20) { 1 }, verifyKey = ByteArray(20) { 2 }, pairedRemotely = true))
            }
            compose.onNodeWithText("Juntos").performClick()
            // A pact sealed at a distance shows its 24 h wait.
            waitFor("Su llave valdrá en 24 h")
            // Unlike waitFor, this matches the exact text, so the click goes to the button itself.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Darle su llave")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Darle su llave").performClick()
            waitFor("Llave para")
            waitFor("Bea")
            // Back from the key screen returns to the Friends tab, not to Home.
            back("Cada pacto tiene sus llaves")
        }
    }
}
