package com.dralevan.app.data.crypto

import org.json.JSONObject

/**
 * Mensaje de emparejamiento.
 *
 * Formato del enlace: <WEB>#<base64url(json)>
 * El JSON interno es:
 * {
 *   v: 2,
 *   n: name,
 *   i: installId,
 *   k: pubkeyBase64url,
 *   b: bootTime,
 *   x: inviteId,
 *   r: replyTo (omitir si null),
 *   o: platform (omitir si null)
 * }
 */
data class PairingPayload(
    val name: String,
    val installId: String,
    val publicKey: ByteArray,
    val bootTime: Long,
    val inviteId: String,
    val replyTo: String? = null,
    /** Plataforma: "ios" o null. */
    val platform: String? = null
) {
    fun link(): String = "$WEB#${data()}"
    fun iphoneLink(): String = "$WEB_IPHONE#${data()}"

    /** JSON codificado en base64url. */
    private fun data(): String {
        return PactKeys.b64(json().toByteArray(Charsets.UTF_8))
    }

    /** JSON mínimo sin campos vacíos. */
    private fun json(): String = JSONObject().apply {
        put("v", 2)
        // Truncated to 40 characters here and again when decoding.
        put("n", name.take(MAX_NAME))
        put("i", installId)
        put("k", PactKeys.b64(publicKey))
        put("b", bootTime)
        put("x", inviteId)
        replyTo?.let { put("r", it) }
        platform?.let { put("o", it) }
    }.toString()

    /**
     * Equality ignores name, bootTime, replyTo and platform; the key is compared by content
     * because ByteArray equals compares identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is PairingPayload) return false
        return inviteId == other.inviteId && installId == other.installId &&
            publicKey.contentEquals(other.publicKey)
    }
    /**
     * Hashing inviteId alone agrees with equals, because equal payloads always share it.
     */
    override fun hashCode(): Int = inviteId.hashCode()

    companion object {
        const val WEB = "https://app.example/dralevan/pacto"
        const val WEB_IPHONE = "https://app.example/dralevan/iphone"
        private const val MAX_NAME = 40

        fun decode(text: String): PairingPayload? = runCatching {
            // Takes the text after "pacto#" or "pair?d=", else the whole trimmed text if it is
            // bare base64url; otherwise null.
            val data = Regex("""(?:pacto#|pair\?d=)([A-Za-z0-9_-]+)""").find(text)?.groupValues?.get(1)
                ?: text.trim().takeIf { it.matches(Regex("^[A-Za-z0-9_-]+$")) } ?: return null
            val raw = PactKeys.unb64(data)
            val json = JSONObject(String(raw, Charsets.UTF_8))
            // Only version 2 is accepted; a missing n, i, k or x throws, which runCatching turns
            // into null.
            if (json.optInt("v") != 2) return null
            PairingPayload(
                name = json.getString("n").trim().take(MAX_NAME).ifBlank { "Tu amigo" },
                installId = json.getString("i"),
                publicKey = PactKeys.unb64(json.getString("k")),
                bootTime = json.optLong("b", 0L),
                inviteId = json.getString("x"),
                replyTo = json.optString("r").takeIf { it.isNotBlank() },
                platform = json.optString("o").takeIf { it == "ios" }
            )
        }.getOrNull()

        /** Detecta un enlace en formato antiguo que ya no se puede decodificar. */
        fun isLegacy(text: String): Boolean =
            text.contains("pair?d=") && decode(text) == null
    }
}
