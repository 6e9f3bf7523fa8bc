package com.dralevan.app.ui.friends

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dralevan.app.data.Challenges
import com.dralevan.app.data.Challenges.DayResult
import com.dralevan.app.data.History
import com.dralevan.app.data.cloud.Cloud
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.crypto.GroupKeys
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Challenge
import com.dralevan.app.data.db.DayRecord
import com.dralevan.app.data.db.Friend
import com.dralevan.app.ui.common.TogetherSettingCard
import com.dralevan.stubs.StandIns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.random.Random

/**
 * The Juntos tab between this install (A) and Bea's phone (B) through the relay's stand-in. B is a
 * second cloud session (its own preferences) that makes by hand the calls its app would make.
 */
// The screen's coroutines resume on the test thread, as on a phone's main thread: the rule's default
// dispatcher resumed them on the IO thread that fetched the board, racing the list's layout.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Robolectric loops on a text field inside a dialog in windows wider than 320dp: a tall narrow one.
@Config(qualifiers = "w320dp-h2400dp")
class TogetherTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(ctx)
    private val relay = StandIns.cloud
    private val pkg = "com.video"
    private val piso = "9f0c1d2e-0000-4000-8000-000000000001"

    // A pact's two keys: A makes codes with x and checks Bea's with y; Bea's phone the other way round.
    private val x = Random.nextBytes(20)
    private val y = Random.nextBytes(20)
    private val bea = Friend(name = "Bea", generateKey = x, verifyKey = y)
    private val anaOnB = Friend(name = "Ana", generateKey = y, verifyKey = x)
    private val b by lazy {
        object : ContextWrapper(ctx) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("b-$name", mode)
        }
    }

    @Before fun setUp() {
        StandIns.start()
        io {
            db.clearAllTables()
            db.friendDao().insert(bea)
            db.appLimitDao().upsert(AppLimit(pkg, "Vídeos", 60))
        }
    }

    @After fun tearDown() = StandIns.stop()

    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }
    private fun exists(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // Idling first lets the screen's coroutines take in the relay's answers.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }
    private fun waitText(text: String) = until { exists(text) }
    private fun screen() = rule.setContent { FriendsScreen(onAdd = {}, onOpenFriend = {}, onOpenMember = { _, _ -> }) }

    private fun rpc(c: Context, name: String, body: JSONObject = JSONObject()) = io { Cloud.rpc(c, name, body) }
    private fun board(c: Context) = JSONObject(rpc(c, "my_board", JSONObject().put("p_days", 31)))
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** B joins the pact's group, as its Together.sync does. */
    private fun bJoinsPact() {
        val (group, secret) = Together.groupOf(anaOnB)
        rpc(b, "join_group", JSONObject().put("p_group", group).put("p_secret", secret))
    }

    private fun bPushes(usedMin: Int, challenge: JSONObject? = null) = rpc(b, "push_usage", JSONObject()
        .put("p_usage", JSONArray().put(JSONObject().put("day", History.daysAgo(1)).put("package", pkg)
            .put("app_name", "Vídeos").put("used_ms", usedMin * 60_000L).put("limit_min", 60).put("unlocks", 0)
            .put("baseline_ms", JSONObject.NULL)))
        .put("p_challenges", JSONArray().apply { challenge?.let { put(it) } }))

    /** B makes its group "Piso" and invites A with [sent], sealed with their pact; returns A's uid. */
    private fun bInvitesA(sent: ByteArray, secret: ByteArray = sent): String {
        val me = board(b).getJSONArray("members").objects().map { it.getString("u") }.first { it != board(b).getString("me") }
        rpc(b, "join_group", JSONObject().put("p_group", piso).put("p_secret", GroupKeys.joinSecret(secret)))
        val box = JSONObject().put("g", piso).put("s", PactKeys.b64(sent)).put("n", "Piso").toString()
        rpc(b, "invite_to_group", JSONObject().put("p_group", piso).put("p_to", me).put("p_box", GroupKeys.sealForFriend(anaOnB, box)))
        return me
    }

    /** Types Bea's current key into the open key dialog and confirms it. */
    private fun giveBeasKey() {
        rule.onNode(hasSetTextAction()).performTextInput(TOTPManager.currentCode(y))
        rule.onNodeWithText("Confirmar").performClick()
    }

    @Test fun rankingShowsEachOthersWeek() {
        io { db.dayRecordDao().upsert(DayRecord(History.daysAgo(1), pkg, 40 * 60_000L, 60)) }
        bJoinsPact()
        bPushes(usedMin = 25)
        screen()
        waitText("Activar")
        rule.onNodeWithText("Activar").performClick()
        until { rule.onAllNodes(hasText("Esta semana")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Puesto 1. Bea. 25 min").assertExists()
        rule.onNodeWithContentDescription("Puesto 2. Tú. 40 min").assertExists()
        // B's board holds A's week too.
        val seen = board(b)
        assertTrue(seen.getJSONArray("usage").objects().any { it.getString("u") != seen.getString("me") && it.getLong("used_ms") == 40 * 60_000L })
        // A stale token is refreshed and keeps the same identity.
        val me = board(ctx).getString("me")
        relay.expireTokens()
        assertEquals(me, board(ctx).getString("me"))
    }

    @Test fun rankingOffDeletesTheInstallsData() {
        io { Together.enable(ctx) }
        assertEquals(1, relay.groupsOf(relay.userIds.single()).size)
        rule.setContent { TogetherSettingCard() }
        rule.onNode(isToggleable()).performClick()
        // The switch clears last, after the relay's delete.
        until { !Together.isEnabled(ctx) }
        assertTrue(relay.userIds.isEmpty())
        assertFalse(Cloud.hasSession(ctx))
    }

    @Test fun groupInviteAcceptedCreatedInvitedAndLeft() {
        io { Together.enable(ctx) }
        bJoinsPact()
        val me = bInvitesA(GroupKeys.newSecret())

        screen()
        // A makes "Casa" and invites Bea: her board gets a box that her pact opens.
        waitText("Crear un grupo")
        rule.onNodeWithText("Crear un grupo").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Casa")
        rule.onNodeWithText("Crear grupo").performClick()
        waitText("Añadir a un amigo")
        rule.onNodeWithText("Añadir a un amigo").performClick()
        rule.onNodeWithText("Invitar").performClick()
        until { board(b).getJSONArray("invites").length() == 1 }
        val invite = board(b).getJSONArray("invites").getJSONObject(0)
        assertEquals("Casa", JSONObject(GroupKeys.openFromFriend(anaOnB, invite.getString("box"))!!).getString("n"))

        // A takes up B's invite to Piso, which then lists Bea with a key button beside her friend card's.
        waitText("Bea te invita a su grupo")
        rule.onNodeWithText("Unirme al grupo").performClick()
        until { rule.onAllNodesWithText("Darle su llave").fetchSemanticsNodes().size == 2 }
        assertTrue(piso in relay.groupsOf(me))

        // Leaving Piso needs a key.
        rule.onAllNodesWithText("Salir del grupo")[1].performClick()
        giveBeasKey()
        until { !exists("Piso") }
        assertFalse(piso in relay.groupsOf(me))
    }

    @Test fun refusedJoinKeepsNoGroup() {
        io { Together.enable(ctx) }
        bJoinsPact()
        // The box carries another secret than the one Piso was made with: the relay turns A away.
        bInvitesA(GroupKeys.newSecret(), secret = GroupKeys.newSecret())
        screen()
        waitText("Bea te invita a su grupo")
        rule.onNodeWithText("Unirme al grupo").performClick()
        waitText("El grupo ya está lleno.")
        assertTrue(io { db.pactGroupDao().getAll() }.isEmpty())
    }

    @Test fun challengeStartedSharedQuitAndJoined() {
        io { Together.enable(ctx) }
        bJoinsPact()
        val beas = JSONObject().put("id", "reto-bea").put("package", pkg).put("app_name", "Vídeos")
            .put("daily_minutes", 15).put("start_day", History.dayKey()).put("days", 7)
        bPushes(usedMin = 10, challenge = beas)
        screen()
        waitText("Reto de Bea")

        rule.onNodeWithText("Empezar un reto").performClick()
        rule.onNodeWithText("Empezar").performClick()
        waitText("Día 1 de 3")
        rule.onNodeWithText("3 días sin Vídeos").assertExists()
        rule.onNodeWithText("Compartir").performClick()
        val shared = shadowOf(ctx).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Voy por el día 1 de 3 del reto «3 días sin Vídeos»"))
        fun aChallenges() = board(b).let { bb -> bb.getJSONArray("challenges").objects().filter { it.getString("u") != bb.getString("me") } }
        until { aChallenges().singleOrNull()?.getInt("days") == 3 }

        rule.onNodeWithText("Dejar el reto").performClick()
        rule.onAllNodesWithText("Dejar el reto").fetchSemanticsNodes().size.let { rule.onAllNodesWithText("Dejar el reto")[it - 1].performClick() }
        waitText("Empezar un reto")
        until { aChallenges().isEmpty() }

        rule.onNodeWithText("Apuntarme").performClick()
        waitText("También lo juegan: Bea")
        assertEquals("reto-bea", io { db.challengeDao().observeLatest().first()!!.id })
    }

    @Test fun pactBrokenWithAKey() {
        io { Together.enable(ctx) }
        val me = board(ctx).getString("me")
        assertEquals(1, relay.groupsOf(me).size)
        screen()
        waitText("Darle su llave")
        rule.onNodeWithContentDescription("Romper el pacto con Bea").performClick()
        giveBeasKey()
        waitText("Aún no tienes pactos")
        assertTrue(io { db.friendDao().getAll() }.isEmpty())
        assertTrue(relay.groupsOf(me).isEmpty())
    }

    @Test fun challengeDaysAndLateJoin() {
        val min = 60_000L
        val c = Challenge("r", pkg, "Vídeos", 15, History.daysAgo(3), 7)
        val today = DayRecord(History.dayKey(), pkg, 20 * min)
        // A day at the cap plus the margin counts; one over fails, and so does a day with no record.
        val records = listOf(DayRecord(History.daysAgo(3), pkg, 15 * min + 59_999), DayRecord(History.daysAgo(2), pkg, 16 * min), today)
        val p = Challenges.progressOf(c, records)
        assertEquals(
            listOf(DayResult.DONE, DayResult.FAILED, DayResult.FAILED, DayResult.TODAY_OVER) + List(3) { DayResult.UPCOMING },
            p.days.map { it.second })
        assertEquals(4, p.todayIndex)
        // Joining late, over today's cap: it starts tomorrow with the three days left.
        io { db.dayRecordDao().upsert(today) }
        assertTrue(io { Challenges.join(db, c) })
        val joined = io { db.challengeDao().observeLatest().first()!! }
        assertEquals(History.daysAgo(-1) to 3, joined.startDay to joined.days)
        assertFalse(io { Challenges.join(db, c.copy(startDay = History.daysAgo(10))) })
    }
}
