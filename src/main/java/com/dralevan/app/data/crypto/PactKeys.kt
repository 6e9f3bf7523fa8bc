package com.dralevan.app.data.crypto

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

/**
 * Pact keys: each invite carries its own EC P-256 key pair. On accepting, ECDH gives both phones
 * the same shared secret, from which HKDF-SHA256 draws two TOTP secrets, one for each phone they
 * guard. Pending invites live for 7 days in private preferences.
 */
object PactKeys {

    class Invite(val id: String, val publicKey: ByteArray, val privateKey: ByteArray)

    private const val PREFS = "dralevan_pact_invites"
    private const val INVITE_TTL_MS = 7L * 24 * 60 * 60 * 1000

    /** Two boot times closer than this are taken as the same boot of the same phone. */
    private const val SAME_BOOT_MS = 2_000L

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Creates a fresh key pair and keeps it pending; expired invites are dropped here. */
    fun newInvite(context: Context): Invite {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val kp = gen.generateKeyPair()
        val invite = Invite(UUID.randomUUID().toString(), kp.public.encoded, kp.private.encoded)
        val now = System.currentTimeMillis()
        val p = prefs(context)
        val edit = p.edit()
        p.all.forEach { (id, v) ->
            if (now - runCatching { JSONObject(v as String).getLong("t") }.getOrDefault(0L) > INVITE_TTL_MS) edit.remove(id)
        }
        edit.putString(invite.id, JSONObject()
            .put("k", b64(invite.publicKey))
            .put("p", b64(invite.privateKey))
            .put("t", now).toString()).apply()
        return invite
    }

    /** The pending invite [id], or null when it was used, expired or never made here. */
    fun pending(context: Context, id: String): Invite? {
        val o = prefs(context).getString(id, null)?.let { JSONObject(it) } ?: return null
        if (System.currentTimeMillis() - o.getLong("t") > INVITE_TTL_MS) return null
        return Invite(id, unb64(o.getString("k")), unb64(o.getString("p")))
    }

    fun consume(context: Context, id: String) = prefs(context).edit().remove(id).apply()

    /**
     * (mySecret, theirSecret): mySecret guards this phone, theirSecret the peer's. Each secret is
     * bound to the id of the phone it guards, so the peer gets the same two, crosswise. A damaged
     * key throws.
     */
    fun derive(
        ownId: String,
        myPrivate: ByteArray,
        myPublic: ByteArray,
        peerId: String,
        peerPublic: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        val kf = KeyFactory.getInstance("EC")
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(kf.generatePrivate(PKCS8EncodedKeySpec(myPrivate)))
            doPhase(kf.generatePublic(X509EncodedKeySpec(peerPublic)), true)
            generateSecret()
        }
        // Both public keys, in a fixed order, salt the extraction so the secrets belong to this pact.
        val (a, b) = listOf(myPublic, peerPublic).sortedBy { b64(it) }
        val prk = hmac(a + b, shared)
        fun guard(id: String) = hmac(prk, "dralevan-pact:$id".toByteArray() + byteArrayOf(1))
        return guard(ownId) to guard(peerId)
    }

    /** Wall-clock time of this phone's last boot. */
    fun bootTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** Whether [bootTime] came from this same phone since its last boot; 0 means unknown. */
    fun sameDevice(bootTime: Long): Boolean = bootTime != 0L && abs(bootTime() - bootTime) < SAME_BOOT_MS

    fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

    internal fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
}
