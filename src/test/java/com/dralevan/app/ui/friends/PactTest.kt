/*
 * Pairs this install with a simulated second phone and checks both key directions, the remote
 * waiting period and the refusals. Phone builds B's invite payload and derives B's keys from A's
 * payload, while A's side runs through AddFriendScreen, AcceptPactScreen and Pairing. A's invites
 * and replies are read back from the chooser intent the screen starts. A QR is fed in through the
 * barcode view's private callback. assertCrosswise then checks that each side's codes verify on
 * the other.
 */
package com.dralevan.app.ui.friends

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.Pairing
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.crypto.PairingPayload
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** Pacts between this install (A) and another phone, simulated with its own install id and invite. */
@RunWith(RobolectricTestRunner::class)
class PactTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(ctx)

    @Before fun clean() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    /** The other phone: what its Pairing makes (payload) and derives (mySecret, theirSecret). */
    private class Phone(val id: String, ctx: Context) {
        val invite = PactKeys.newInvite(ctx)
        fun payload(replyTo: String? = null) =
            PairingPayload("Bea", id, invite.publicKey, PactKeys.bootTime() - 3_600_000, invite.id, replyTo)
        /**
         * Derives B's pair from B's private key and A's install id and public key, so it mirrors
         * the pair A stores for B.
         */
        fun derive(p: PairingPayload) = PactKeys.derive(id, invite.privateKey, invite.publicKey, p.installId, p.publicKey)
    }

    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The text of the last share (invite or reply) sent through the system picker. */
    private fun shared(): PairingPayload {
        // The screen starts a chooser. The send intent wrapped in its EXTRA_INTENT carries the
        // encoded payload as EXTRA_TEXT. Any missing piece fails the test with a null-pointer
        // exception.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        return PairingPayload.decode(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!)!!
    }

    /** A's invite, sent from AddFriendScreen once its QR shows. */
    private fun ownInvite(): PairingPayload {
        // The send button is pressed only once A's QR is shown, so the shared invite is the one
        // the screen holds.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Tu QR del pacto").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Mandar invitación").performScrollTo().performClick()
        return shared()
    }

    /**
     * single() fails unless exactly one friend row was saved.
     */
    private fun friend(): Friend = runBlocking(Dispatchers.IO) { db.friendDao().getAll().single() }

    /** A's code for B opens B, and B's code for A opens A. */
    private fun assertCrosswise(f: Friend, b: Pair<ByteArray, ByteArray>) {
        // A's codes must verify with B's first key, and codes from B's second key must verify with
        // A's verify key; b is the pair from Phone.derive.
        assertTrue(TOTPManager.verifyCode(b.first, TOTPManager.currentCode(f.generateKey)))
        assertTrue(TOTPManager.verifyCode(f.verifyKey, TOTPManager.currentCode(b.second)))
    }

    /**
     * Searches the view tree depth first for the first DecoratedBarcodeView, returning null when
     * there is none.
     */
    private fun View.barcodeView(): DecoratedBarcodeView? = this as? DecoratedBarcodeView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).barcodeView() } }

    /** Hands [text] to the callback that the camera calls with a decoded QR. */
    private fun scan(text: String) {
        val view = rule.activity.window.decorView.barcodeView()!!.barcodeView
        // BarcodeView keeps its decode callback in a private field, so reflection reads it. The
        // callback then runs on the UI thread with a QR Result whose raw bytes and points are
        // null, as if the camera had decoded the text.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        rule.runOnUiThread { callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)) }
    }

    @Test fun inPersonPactByQr() {
        // Camera permission is granted up front so the scanner can open.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        rule.setContent { AddFriendScreen(onDone = {}, onOpenInvite = {}) }
        // Phone B reads A's QR: the same payload that the invite carries.
        val b = Phone("install-B", ctx)
        // B derives its keys from A's shared invite before the scan, and A then scans B's link.
        val bKeys = b.derive(ownInvite())
        rule.onNodeWithText("Abrir la cámara").performScrollTo().performClick()
        rule.waitForIdle()
        scan(b.payload().link())
        waitText("Ya tienes la llave de Bea")
        val f = friend()
        // A pact made by QR is stored as not paired remotely.
        assertFalse(f.pairedRemotely)
        assertCrosswise(f, bKeys)
        // The first friend met in person holds a key at once.
        val holder = runBlocking { FriendCodes.match(ctx, TOTPManager.currentCode(bKeys.second)) }
        assertEquals(f, (holder as FriendCodes.Keyholder.OfFriend).friend)
    }

    @Test fun backFromScannerClosesCamera() {
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        // The added camera entry gives the scanner a camera to open, so isCameraClosed stays false
        // until the back button closes it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        rule.setContent { AddFriendScreen(onDone = {}, onOpenInvite = {}) }
        rule.onNodeWithText("Abrir la cámara").performScrollTo().performClick()
        rule.waitForIdle()
        val camera = rule.activity.window.decorView.barcodeView()!!.barcodeView
        assertFalse(camera.isCameraClosed)
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.waitForIdle()
        assertTrue(camera.isCameraClosed)
    }

    @Test fun linkAcceptedAndReplySent() {
        val b = Phone("install-B", ctx)
        // The link's text is stored in IncomingPact, where AcceptPactRoute would read it.
        IncomingPact.from(Intent(Intent.ACTION_VIEW, Uri.parse(b.payload().link())))
        // Taken as AcceptPactRoute takes it, so no later test starts on "accept".
        val text = IncomingPact.text.value!!.also { IncomingPact.text.value = null }
        rule.setContent { AcceptPactScreen(text, onDone = {}) }
        rule.onNodeWithText("Bea quiere sellar un pacto contigo").assertExists()
        rule.onNodeWithText("Sellar el pacto").performScrollTo().performClick()
        waitText("Mandar respuesta a Bea")
        rule.onNodeWithText("Mandar respuesta a Bea").performScrollTo().performClick()
        val reply = shared()
        // The reply carries B's invite id as replyTo.
        assertEquals(b.invite.id, reply.replyTo)
        val f = friend()
        assertTrue(f.pairedRemotely)
        val bKeys = b.derive(reply)
        assertCrosswise(f, bKeys)
        // A pact at a distance holds no key for its first 24 h.
        assertNull(runBlocking { FriendCodes.match(ctx, TOTPManager.currentCode(bKeys.second)) })
    }

    @Test fun replyClosesOwnInvite() {
        rule.setContent {
            var opened by remember { mutableStateOf<String?>(null) }
            // When a pasted link is opened, onOpenInvite stores its text, and the same content
            // switches from AddFriendScreen to AcceptPactScreen.
            opened?.let { AcceptPactScreen(it, onDone = {}) } ?: AddFriendScreen(onDone = {}, onOpenInvite = { opened = it })
        }
        val mine = ownInvite()
        val b = Phone("install-B", ctx)
        val bKeys = b.derive(mine)
        // B's payload names A's invite as replyTo, so A sees an acceptance of its own pact rather
        // than a new invite.
        rule.onNode(hasSetTextAction()).performTextInput(b.payload(replyTo = mine.inviteId).link())
        rule.onNodeWithText("Abrir").performScrollTo().performClick()
        rule.onNodeWithText("Bea ha aceptado tu pacto").assertExists()
        rule.onNodeWithText("Cerrar el pacto").performScrollTo().performClick()
        waitText("Pacto sellado")
        assertCrosswise(friend(), bKeys)
        // The answered invite is used up.
        assertNull(PactKeys.pending(ctx, mine.inviteId))
    }

    @Test fun refusedInvites() {
        val b = Phone("install-B", ctx)
        // A payload with its public key replaced by a filled byte array is reported as damaged
        // once sealing is tried.
        rule.setContent { AcceptPactScreen(b.payload().copy(publicKey = ByteArray(65) { 4 }).link(), onDone = {}) }
        rule.onNodeWithText("Sellar el pacto").performScrollTo().performClick()
        waitText("Esa invitación está dañada")
        // Calls Pairing.accept directly and casts its result to Failed, so an accepted payload
        // fails the test with a ClassCastException.
        fun refusal(p: PairingPayload) = (runBlocking { Pairing.accept(ctx, p, true) } as Pairing.Result.Failed).message
        // These three are refused: an invite this install made itself, a payload with this
        // device's boot time, and a reply to an invite id that is not pending.
        assertTrue(refusal(runBlocking { Pairing.newInvite(ctx) }.second).startsWith("Esa invitación es tuya"))
        assertTrue(refusal(b.payload().copy(bootTime = PactKeys.bootTime())).contains("en este mismo móvil"))
        assertTrue(refusal(b.payload(replyTo = "otra")).contains("ya se usó o caducó"))
        // None of the refused payloads leaves a friend row.
        assertTrue(runBlocking(Dispatchers.IO) { db.friendDao().getAll() }.isEmpty())
        // The first real accept succeeds, so the same payload sent again is refused as a pact that
        // already exists.
        runBlocking { Pairing.accept(ctx, b.payload(), true) }
        assertEquals("Ya tienes un pacto con Bea.", refusal(b.payload()))
    }
}
