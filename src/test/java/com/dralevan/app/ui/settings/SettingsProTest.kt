/*
 * Opens Settings from Home in MainActivity and checks several flows: the Pro gates, ending strict
 * mode with a friend's code, applying a chosen launcher icon, the stats and privacy entries,
 * checkout and licence claim, and refused licence codes and links. Each test starts with a named
 * user who has finished setup and with StandIns started. The settings helper returns the launched
 * scenario, and each test closes it with use. Started intents are read back from Robolectric's
 * record. StrictMode, AppIcons, Pro and Stats are queried directly after the UI steps.
 */
package com.dralevan.app.ui.settings

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralevan.app.MainActivity
import com.dralevan.app.data.AppIcons
import com.dralevan.app.data.Prefs
import com.dralevan.app.data.Pro
import com.dralevan.app.data.Stats
import com.dralevan.app.data.StrictMode
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend
import com.dralevan.app.services.StrictAdminReceiver
import com.dralevan.stubs.StandIns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Qualifiers for a 400 by 2400 dp window. The licence-code test keeps the default size for the
 * dialog issue noted on it.
 */
private const val TALL = "w400dp-h2400dp"

/**
 * Settings (J15) and Pro (J14), from the app's start; no test turns Pro on. The screen's coroutines
 * resume on the test thread, as on a phone's main thread, so a key's check turns strict mode and
 * its switch off in one step (the rule's default dispatcher ran it on the IO thread).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsProTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built anew on each read. It names StrictAdminReceiver, the component made active on the
     * DevicePolicyManager shadow when a test needs strict mode on.
     */
    private val admin get() = ComponentName(app, StrictAdminReceiver::class.java)
    /**
     * Matches the toggleable node that has the "Modo estricto" label as a sibling, that is, the
     * switch in that row.
     */
    private val strictSwitch = isToggleable() and hasAnySibling(hasText("Modo estricto"))

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandIns.start()
        Prefs.setOwnName(app, "Lucía")
        Prefs.setSetupDone(app)
    }

    @After fun tearDown() = StandIns.stop()

    /**
     * Unlike Home's helper, this one matches substrings, so the start of a longer dialog text is
     * enough.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Starts the app as the launcher does and opens Settings from Home. */
    private fun settings(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Ajustes")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Ajustes")).performClick()
        waitFor("Modo estricto")
    }

    /**
     * Takes the next intent Robolectric recorded as started, or null when there is none.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Config(qualifiers = TALL) @Test fun strictModeAndIconsOpenTheProPageWithTheirFeature() = settings().use {
        compose.onNode(strictSwitch).assertIsOff().performClick()
        waitFor("El modo estricto es de Pro")
        // Behind the gate: Android's device-admin screen is not asked.
        assertNull(started())
        // The tap on the gated switch leaves isWanted false.
        assertFalse(StrictMode.isWanted(app))
        click("Ahora no")
        waitFor("Icono de la app")
        click("Noche")
        waitFor("Cambiar el icono es de Pro")
        // Tapping the Noche icon without Pro keeps the stored choice at the default,
        // LauncherAmarillo.
        assertEquals("LauncherAmarillo", AppIcons.chosen(app))
    }

    @Config(qualifiers = TALL) @Test fun turningStrictModeOffTakesAFriendsKey() {
        // Bytes 0 to 31 serve as the friend's verify key. The code typed later is computed from
        // this same key, which is why the app accepts it.
        val key = ByteArray(32) { it.toByte() }
        runBlocking(Dispatchers.IO) {
            AppDatabase.get(app).friendDao().insert(Friend(name = "Bea", generateKey = ByteArray(32), verifyKey = key))
        }
        // An active admin makes StrictMode.isActive true, so the switch starts on.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        settings().use {
            compose.onNode(strictSwitch).assertIsOn().performClick()
            waitFor("Quitar el modo estricto afloja tu pacto")
            click("Cancelar")
            compose.onNode(strictSwitch).assertIsOn()
            assertTrue(StrictMode.isActive(app))

            compose.onNode(strictSwitch).performClick()
            compose.onNode(hasSetTextAction()).performTextInput(TOTPManager.currentCode(key))
            click("Confirmar")
            // The switch is checked only after isActive has turned false.
            compose.waitUntil(5_000) { !StrictMode.isActive(app) }
            compose.onNode(strictSwitch).assertIsOff()
        }
    }

    @Test fun aChosenIconIsAppliedOnLeaving() {
        val pm = app.packageManager
        // Reads whether the activity-alias with that name is enabled, disabled or left at its
        // manifest default.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(app, "com.dralevan.app.$alias"))
        // What IconRow stores for a Pro user's choice.
        AppIcons.choose(app, "LauncherNoche")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertEquals("LauncherAmarillo", AppIcons.current(app))
            // callActivityOnUserLeaving fires the activity's user-leave hint, which is when the
            // stored choice is applied to the aliases.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        }
        // After leaving, the chosen alias is enabled and the default alias is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherNoche"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherAmarillo"))
        assertEquals("LauncherNoche", AppIcons.current(app))
    }

    @Config(qualifiers = TALL) @Test fun settingsShowRankingStatsConsentAndPrivacyLink() = settings().use {
        waitFor("Ranking con tus amigos")
        // When setup is marked done without onboarding, the stats switch starts off, and one tap
        // turns it on.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Estadísticas anónimas"))).assertIsOff().performClick()
        assertTrue(Stats.isEnabled(app))
        click("Política de privacidad")
        val view = started()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Only the host of the opened link is compared.
        assertEquals("www.privacy-host.example", view.data!!.host)
    }

    @Config(qualifiers = TALL) @Test fun aPlanOpensItsCheckoutAndTheClaimIsRefusedButStaysPending() = settings().use {
        click("Ver Pro")
        waitFor("Llévalo más lejos con Pro")
        click("Mensual")
        click("Hazte Pro · 2,99 €/mes")
        // The plan's checkout opens as a VIEW intent. Its path names the monthly plan, and
        // client_reference_id carries the purchase reference.
        val checkout = started()!!.data!!
        assertEquals("/LIVE_MONTHLY_LINK_PLACEHOLDER", checkout.path)
        val ref = checkout.getQueryParameter("client_reference_id")!!
        // Starting checkout leaves a pending purchase for claimPending to redeem.
        assertTrue(Pro.hasPending(app))

        // The licence service refuses the claim, so claimPending returns false. The reference it
        // sent still matches the checkout's, and the purchase stays pending for a later try.
        assertFalse(runBlocking { Pro.claimPending(app) })
        assertEquals(ref, StandIns.licenses.received.single()["ref"])
        assertTrue(Pro.hasPending(app))
        assertFalse(Pro.isPro(app))
    }

    // A text field in a dialog never idles under a size qualifier (robolectric#8460): default size here.
    @Test fun aWrongLicenceCodeIsRefused() = settings().use {
        click("Tengo un código de licencia")
        // A code the licence dialog must reject.
        compose.onNode(hasSetTextAction()).performTextInput("eyJsaWQiOiJ4In0.c2ln")
        click("Activar")
        waitFor("Ese código no es válido")
        assertFalse(Pro.isPro(app))
    }

    @Test fun aBadLicenceLinkIsRefused() {
        // The link is aimed at MainActivity explicitly and carries the licence scheme with a
        // one-letter token.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dralevan://license?token=x")).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            // The refusal appears as a toast, which is read back through ShadowToast.
            assertEquals("Ese enlace de licencia no es válido. Pega el código a mano en Ajustes.", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(Pro.isPro(app))
    }
}
