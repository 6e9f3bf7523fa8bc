package com.dralevan.app.data.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Six-digit keys (TOTP, RFC 6238): HMAC-SHA1 over 30-second steps. */
object TOTPManager {

    private const val STEP_S = 30L

    fun currentCode(key: ByteArray, now: Long = System.currentTimeMillis()): String = code(key, now / 1000 / STEP_S)

    /** Seconds until the code changes, 1 to 30. */
    fun secondsRemaining(now: Long = System.currentTimeMillis()): Int = (STEP_S - now / 1000 % STEP_S).toInt()

    /** The code of this step, or of the one before or after it (a code read out as it rolls over, or a clock a little off). */
    fun verifyCode(key: ByteArray, code: String, now: Long = System.currentTimeMillis()): Boolean {
        val step = now / 1000 / STEP_S
        return (step - 1..step + 1).any { code(key, it) == code }
    }

    /** RFC 4226 HOTP with dynamic truncation to six digits. */
    private fun code(key: ByteArray, step: Long): String {
        val msg = ByteArray(8) { i -> (step ushr (56 - 8 * i)).toByte() }
        val h = Mac.getInstance("HmacSHA1").run { init(SecretKeySpec(key, "HmacSHA1")); doFinal(msg) }
        val o = h[h.size - 1].toInt() and 0x0F
        val bin = ((h[o].toInt() and 0x7F) shl 24) or ((h[o + 1].toInt() and 0xFF) shl 16) or
            ((h[o + 2].toInt() and 0xFF) shl 8) or (h[o + 3].toInt() and 0xFF)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }
}
