package com.dralevan.app.data

import android.content.Context
import android.util.Base64
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * DraleVan Pro — offline-verified license, renewed in the background.
 *
 * The token is `base64url(payload) "." base64url(sig)`, an ECDSA P-256
 * ("SHA256withECDSA") signature over the JSON payload (lid, plan, exp). This
 * client only verifies: it holds the PUBLIC key below. A refreshed token is
 * fetched by WorkManager and re-verified locally before it replaces the stored
 * one. Pending checkout references age out after PENDING_MS.
 */
object Pro {

    private const val PREFS = "screenpact_pro"
    private const val KEY_TOKEN = "token"
    private const val KEY_GIFTS = "gifts"
    private const val KEY_PENDING = "pending_refs"
    private const val KEY_DEV = "dev_pro"

    // Developer Pro toggle; always off in this build.
    fun isDevPro(context: Context): Boolean = false

    fun setDevPro(context: Context, on: Boolean) {
    }

    private const val PENDING_MS = 30L * 24 * 60 * 60 * 1000
    private const val GRACE_MS = 3L * 24 * 60 * 60 * 1000
    private const val RENEW_BEFORE_MS = 5L * 24 * 60 * 60 * 1000
    private const val ENDPOINT = "https://licenses.vendor.example/api/dralevan-license"
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEugp0/Q37Ka6ceEZ9Suasj1S+NCMuF2o+f8RP6Bx/wMxP8zCxtIbWbpO+/mFaOa5eFUuJjzl9PODSCwkw9ut3gg=="
    private const val WORK = "screenpact-license"

    data class License(val lid: String, val plan: String, val exp: Long)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Verifies a token; its license, or null on any invalid/forged input. */
    fun parse(token: String): License? = runCatching {
        /**
         * A token with any count of '.' other than one fails the size check and yields null.
         */
        val parts = token.trim().split(".")
        require(parts.size == 2)
        val payload = Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val sig = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))
        )
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update(payload)
        require(verifier.verify(sig))
        // exp == 0 = never expires; positive = epoch-ms expiry.
        JSONObject(String(payload, Charsets.UTF_8)).run {
            // getString throws when lid or plan is missing, and runCatching turns that into null.
            License(getString("lid"), getString("plan"), optLong("exp", 0L))
        }
    }.getOrNull()

    fun license(context: Context): License? =
        prefs(context).getString(KEY_TOKEN, null)?.let(::parse)

    /** True while the stored license is valid, plus the renewal grace window. */
    fun isPro(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val license = license(context) ?: return false
        // With exp = 1,000,000, Pro holds while now < 1,000,000 + 259,200,000. The 3-day grace
        // covers a renewal that hasn't landed yet.
        return license.exp == 0L || now < license.exp + GRACE_MS
    }

    /** Verifies and stores [token]; starts background renewal on success. */
    fun activate(context: Context, token: String): Boolean {
        val license = parse(token) ?: return false
        // The trimmed form is stored so later parses see the exact text that verified.
        prefs(context).edit().putString(KEY_TOKEN, token.trim()).apply()
        // A never-expiring license (exp 0) needs no renewal.
        if (license.exp != 0L) scheduleRenewal(context)
        return true
    }

    /**
     * Returns [link] with a fresh random client_reference_id appended; the
     * reference is recorded as pending so its token can be claimed later.
     */
    fun checkoutUrl(context: Context, link: String): String {
        // 18 bytes encode to exactly 24 base64url characters with no padding. The ref therefore
        // holds no ':' or ',', which would break the pending-list encoding.
        val ref = ByteArray(18).let {
            java.security.SecureRandom().nextBytes(it)
            Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        val now = System.currentTimeMillis()
        // pending() prunes aged-out refs first, so every checkout also cleans the stored list.
        savePending(context, pending(context, now) + (ref to now))
        val joiner = if (link.contains('?')) "&" else "?"
        return "$link${joiner}client_reference_id=$ref"
    }

    /** True while a checkout reference is awaiting claim. */
    fun hasPending(context: Context): Boolean =
        pending(context, System.currentTimeMillis()).isNotEmpty()

    /** Stored gift tokens that still verify. */
    fun gifts(context: Context): List<String> =
        prefs(context).getString(KEY_GIFTS, "")
            .orEmpty().split(" ").filter { parse(it) != null }

    /**
     * Rebuilding from gifts() also drops any stored tokens that no longer verify.
     */
    fun removeGift(context: Context, token: String) {
        prefs(context).edit()
            .putString(KEY_GIFTS, gifts(context).filter { it != token }.joinToString(" "))
            .apply()
    }

    /** Live (not aged-out) pending refs, as ref-to-issue-time pairs. */
    private fun pending(context: Context, now: Long): List<Pair<String, Long>> =
        prefs(context).getString(KEY_PENDING, "").orEmpty()
            .split(",").mapNotNull {
                val parts = it.split(":")
                if (parts.size != 2) return@mapNotNull null
                val at = parts[1].toLongOrNull() ?: return@mapNotNull null
                // An entry exactly PENDING_MS (2,592,000,000 ms) old is dropped. For example, one
                // issued at 0 is gone once now reaches 2,592,000,000.
                if (now - at >= PENDING_MS) null else parts[0] to at
            }

    private fun savePending(context: Context, list: List<Pair<String, Long>>) {
        prefs(context).edit()
            .putString(KEY_PENDING, list.joinToString(",") { "${it.first}:${it.second}" })
            .apply()
    }

    /**
     * Polls the endpoint for each pending reference. If Pro is not active, the
     * first verified token is activated; the remaining tokens are stored as
     * gifts. A reference stays pending while its request fails or returns no
     * valid tokens. Returns true iff this call activated Pro.
     */
    suspend fun claimPending(context: Context): Boolean = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val kept = mutableListOf<Pair<String, Long>>()
        var claimed = false
        pending(context, now).forEach { (ref, issuedAt) ->
            val tokens = runCatching {
                val url = "$ENDPOINT?ref=${java.net.URLEncoder.encode(ref, "UTF-8")}"
                val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                val ok = conn.responseCode == 200
                // Only a 200 response is read. Any other status gives null, which keeps the ref
                // pending.
                val body = if (ok) conn.inputStream.bufferedReader().use { it.readText() } else ""
                conn.disconnect()
                if (!ok) null else {
                    val arr = JSONObject(body).getJSONArray("licenses")
                    (0 until arr.length())
                        .map { arr.getJSONObject(it).getString("token") }
                        .filter { parse(it) != null }
                }
            }.getOrNull()
            when {
                // Both a failed request (null) and a list with no verifying tokens keep the ref
                // with its original issue time, so it still ages out PENDING_MS after checkout.
                tokens.isNullOrEmpty() -> kept += ref to issuedAt
                else -> {
                    // isPro is checked before activate, so an already active license is never
                    // replaced. When Pro is active or tokens[0] fails to activate, every token,
                    // including the first, is stored as a gift.
                    val rest = if (!isPro(context, now) && activate(context, tokens[0])) {
                        claimed = true
                        tokens.drop(1)
                    } else tokens
                    if (rest.isNotEmpty()) {
                        prefs(context).edit()
                            .putString(KEY_GIFTS, (gifts(context) + rest).distinct()
                                .joinToString(" ")).apply()
                    }
                }
            }
        }
        // This rewrites the whole list, so claimed and aged-out refs drop out here.
        savePending(context, kept)
        claimed
    }

    private fun scheduleRenewal(context: Context) {
        val work = PeriodicWorkRequest.Builder(LicenseWorker::class.java, 1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).build()
        // KEEP leaves an already enqueued renewal in place, so repeated activations don't reset
        // its daily schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP, work
        )
    }

    /**
     * Refreshes the stored token by lid once the license nears expiry; false
     * only when the request fails.
     */
    internal suspend fun renewIfNeeded(context: Context): Boolean = withContext(Dispatchers.IO) {
        val license = license(context) ?: return@withContext true
        // Renewal starts once now >= exp - 432,000,000 ms (5 days) and keeps trying after expiry.
        // For example, with exp = 1,000,000,000 it starts at 568,000,000.
        if (license.exp == 0L || System.currentTimeMillis() < license.exp - RENEW_BEFORE_MS)
            return@withContext true
        runCatching {
            val url = "$ENDPOINT?lid=${java.net.URLEncoder.encode(license.lid, "UTF-8")}"
            val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // HttpURLConnection throws from inputStream on a status of 400 or above, so such a
            // response makes runCatching fail and the call return false.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val token = JSONObject(body).optString("token", "")
            // Accept only a valid token for the same lid whose exp advances.
            val renewed = parse(token)
            // A token that doesn't verify, names another lid, or doesn't advance exp is ignored,
            // but the call still returns true.
            if (renewed != null && renewed.lid == license.lid &&
                (renewed.exp == 0L || renewed.exp > license.exp)
            ) prefs(context).edit().putString(KEY_TOKEN, token).apply()
        }.isSuccess
    }
}
