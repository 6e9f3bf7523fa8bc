/*
 * Checks that the code shown for a friend or group member is the one the other side accepts, and
 * that wrong, old or too-new codes are refused. pact builds the two mirrored Friend rows of one
 * derived pact, so a test stores one side and makes or checks codes with the other. shownCode
 * reads the six digits back from the screen's semantics. Group keys come from a shared secret and
 * an install id, and sealed boxes are checked to open only with the matching key. Each test starts
 * from empty tables.
 */
package com.dralevan.app.ui.friends

import android.app.Application
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.Prefs
import com.dralevan.app.data.crypto.GroupKeys
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.db.PactGroup
import com.dralevan.app.ui.common.FriendCodeDialog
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Giving a key (GenerateCodeScreen) and checking one (FriendCodeDialog, FriendCodes). */
@RunWith(RobolectricTestRunner::class)
class KeyTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(ctx)
    /**
     * Rows dated this far back have waited out the new-friend cooldown, as the dialog test's group
     * and Cris below rely on.
     */
    private val day = FriendCodes.NEW_FRIEND_COOLDOWN_MS

    @Before fun clean() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    /**
     * Database calls block on the IO dispatcher, so they stay off the test thread and finish
     * before the next step reads their results.
     */
    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }

    /** Two phones that sealed a pact: A's Friend row for B, and B's for A. */
    private fun pact(remote: Boolean, addedAt: Long = System.currentTimeMillis()): Pair<Friend, Friend> {
        val a = PactKeys.newInvite(ctx)
        val b = PactKeys.newInvite(ctx)
        // Each side derives its pair from its own private key and the other's public key. A's row
        // gives codes from aTheirs and checks with aMine, and B's row mirrors it, so a code from
        // one row's generateKey verifies with the other row's verifyKey.
        val (aMine, aTheirs) = PactKeys.derive("A", a.privateKey, a.publicKey, "B", b.publicKey)
        val (bMine, bTheirs) = PactKeys.derive("B", b.privateKey, b.publicKey, "A", a.publicKey)
        return Friend(name = "Bea", generateKey = aTheirs, verifyKey = aMine, addedAt = addedAt, pairedRemotely = remote, peerId = "B") to
            Friend(name = "Ana", generateKey = bTheirs, verifyKey = bMine, addedAt = addedAt, pairedRemotely = remote, peerId = "A")
    }

    /** The digits that the code screen shows, once they are there. */
    private fun shownCode(): String {
        var code = ""
        // fetchSemanticsNode throws while the node is missing, so runCatching turns that into an
        // empty string and the wait keeps polling until six digits are read; a description such as
        // "Llave: 0 4 2 1 9 7" filters to "042197".
        rule.waitUntil(10_000) {
            code = runCatching {
                rule.onNodeWithContentDescription("Llave:", substring = true).fetchSemanticsNode()
                    .config[SemanticsProperties.ContentDescription].single().filter(Char::isDigit)
            }.getOrDefault("")
            code.length == 6
        }
        return code
    }

    // A phone tall enough for the whole code screen, copy button included.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun friendsCodeScreenGivesTheKeyThatOpensTheirPhone() {
        val (mine, theirs) = pact(remote = false)
        val id = io { db.friendDao().insert(mine) }
        val iphone = io { db.friendDao().insert(Friend(name = "Eva", generateKey = ByteArray(32), verifyKey = ByteArray(32), ios = true, screenTimeCode = "4821")) }
        // key(target) makes Compose drop and rebuild GenerateCodeScreen when target changes, so
        // nothing remembered for Bea carries over to Eva's screen.
        var target by mutableStateOf(id)
        rule.setContent { key(target) { GenerateCodeScreen(KeyFor.Friend(target), onBack = {}) } }
        rule.onNodeWithText("Bea").assertExists()
        val code = shownCode()
        // The shown code is checked with the other side's verify key, the key Bea's phone would
        // use.
        assertTrue(TOTPManager.verifyCode(theirs.verifyKey, code))
        rule.onNodeWithText("Copiar llave").performClick()
        assertEquals(code, ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        // An iPhone friend gets its Screen Time code instead.
        target = iphone
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Código: 4 8 2 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun groupMembersCodeOpensThisPhoneThroughTheDialog() {
        val g = PactGroup("g1", "Casa", GroupKeys.newSecret(), joinedAt = System.currentTimeMillis() - day)
        io { db.pactGroupDao().insert(g) }
        var verified = false
        var asking by mutableStateOf(false)
        rule.setContent {
            // Every member holds the same group, so another member's screen for this install shows this code.
            if (!asking) GenerateCodeScreen(KeyFor.GroupMember(g.id, Prefs.getInstallId(ctx), "Ana"), onBack = {})
            else FriendCodeDialog("Pide la llave", onDismiss = {}, onVerified = { verified = true })
        }
        val code = shownCode()
        asking = true
        // Adding 500000 modulo a million changes the first digit and keeps six places, so the
        // typed code always differs from the shown one: "123456" becomes "623456", and "987654"
        // becomes "487654".
        rule.onNode(hasSetTextAction()).performTextInput(((code.toInt() + 500_000) % 1_000_000).toString().padStart(6, '0'))
        rule.onNodeWithText("Confirmar").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Esa llave no vale", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText("Confirmar").performClick()
        rule.waitUntil(10_000) { verified }
        // After one refused entry and one accepted entry, the group's keysGiven reads 1.
        assertEquals(1, io { db.pactGroupDao().getAll().single().keysGiven })
    }

    @Test fun wrongOldOrWaitingKeysAreRefused() {
        val now = System.currentTimeMillis()
        val (cris, crisPhone) = pact(remote = true, addedAt = now - day)
        val (bea, beaPhone) = pact(remote = true, addedAt = now - 1_000)
        io { db.friendDao().insert(cris); db.friendDao().insert(bea) }
        // opens asks FriendCodes.match about the code the given key makes at time at, and counts
        // any non-null holder as opening this phone.
        fun opens(key: ByteArray, at: Long = now) = io { FriendCodes.match(ctx, TOTPManager.currentCode(key, at)) } != null
        assertTrue(opens(crisPhone.generateKey))
        assertFalse(opens(crisPhone.generateKey, now - 5 * 60_000))
        // The key this phone gives opens the friend's phone, not this one.
        assertFalse(opens(cris.generateKey))
        // A pact at a distance waits 24 h.
        assertFalse(opens(beaPhone.generateKey))
        val g = PactGroup("g2", "Casa", GroupKeys.newSecret())
        io { db.pactGroupDao().insert(g) }
        // Unlike the dialog test's group, this one is stored without a joinedAt, and the code it
        // yields for this install is refused.
        assertFalse(opens(GroupKeys.unlockKey(g.secret, Prefs.getInstallId(ctx))))
    }

    @Test fun totpFollowsRfc6238() {
        val key = "12345678901234567890".toByteArray()
        // The expected codes are fixed results for this 20-byte key at 59 seconds and at
        // 1111111109 seconds, so the counter, hashing and truncation must all match the standard.
        assertEquals("287082", TOTPManager.currentCode(key, 59_000))
        assertEquals("081804", TOTPManager.currentCode(key, 1_111_111_109_000))
    }

    @Test fun boxesOpenOnlyForTheOtherSide() {
        val (mine, theirs) = pact(remote = false)
        // A box sealed with this side's row opens with the other side's row, and a row from an
        // unrelated fresh pact gets null.
        val box = GroupKeys.sealForFriend(mine, "hola")
        assertEquals("hola", GroupKeys.openFromFriend(theirs, box))
        assertNull(GroupKeys.openFromFriend(pact(remote = false).second, box))
        val secret = GroupKeys.newSecret()
        val sealed = GroupKeys.sealForGroup(secret, "perfil")
        assertEquals("perfil", GroupKeys.openFromGroup(secret, sealed))
        // The letter at index 5 is always swapped for a different one, so the sealed text has
        // surely changed and openFromGroup must return null.
        assertNull(GroupKeys.openFromGroup(secret, sealed.replaceRange(5, 6, if (sealed[5] == 'A') "B" else "A")))
    }
}
