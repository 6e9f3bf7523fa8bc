package com.dralevan.app.data.crypto

import com.dralevan.app.data.db.Friend
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Group keys: one random secret per group. From it come the join secret that the relay sees, each
 * member's unlock key and the key of the boxes (AES-GCM) that only the group opens. Boxes for a
 * friend use a key drawn from the two keys of the 1:1 pact.
 */
object GroupKeys {

    private val random = SecureRandom()

    fun newSecret(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /** What the relay checks on join, in hex; the secret itself cannot be got back from it. */
    fun joinSecret(secret: ByteArray): String =
        PactKeys.hmac(secret, "dralevan-join".toByteArray()).joinToString("") { "%02x".format(it) }

    /** The TOTP key that unlocks the phone of the member [installId]. */
    fun unlockKey(secret: ByteArray, installId: String): ByteArray =
        PactKeys.hmac(secret, "dralevan-unlock:$installId".toByteArray())

    fun sealForGroup(secret: ByteArray, text: String): String = seal(boxKey(secret, "group"), text)

    fun openFromGroup(secret: ByteArray, box: String): String? = open(boxKey(secret, "group"), box)

    fun sealForFriend(friend: Friend, text: String): String = seal(friendKey(friend), text)

    fun openFromFriend(friend: Friend, box: String): String? = open(friendKey(friend), box)

    /** Both phones of a pact hold the same two keys, swapped; sorted as Together.groupOf sorts them. */
    private fun friendKey(f: Friend): ByteArray {
        val (a, b) = listOf(f.verifyKey, f.generateKey).sortedBy { k -> k.joinToString("") { "%02x".format(it) } }
        return boxKey(a + b, "friend")
    }

    private fun boxKey(secret: ByteArray, use: String) = PactKeys.hmac(secret, "dralevan-box:$use".toByteArray())

    /** base64url(iv ‖ AES-GCM ciphertext with its tag). */
    private fun seal(key: ByteArray, text: String): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return PactKeys.b64(iv + c.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    /** Null for a box that does not open with [key] or is damaged. */
    private fun open(key: ByteArray, box: String): String? = runCatching {
        val raw = PactKeys.unb64(box)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        String(c.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
    }.getOrNull()
}
