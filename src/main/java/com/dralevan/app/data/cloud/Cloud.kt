/*
 * Keeps an anonymous session for a REST backend in private shared preferences and uses it to call
 * named RPCs. rpc gets a token from accessToken, which, under a mutex, reuses the stored token or
 * refreshes it, falling back to a new sign-up, then saves the new tokens and expiry. request does
 * every POST on the IO dispatcher. forget clears the preferences, so the next call signs up again.
 */
package com.dralevan.app.data.cloud

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin client for the DraleVan cloud (together mode) — Supabase REST.
 *
 * Each device is anonymous: on first use it signs up for a fresh anonymous identity and
 * keeps only the refresh/access tokens it returns. All calls go through RPCs that are
 * authorised with that identity's bearer token.
 */
object Cloud {

    private const val URL_BASE = "https://cloud.example"
    private const val PUBLISHABLE_KEY = "YOUR_PUBLISHABLE_KEY"

    private const val PREFS = "dralevan_cloud"

    /**
     * Serialises token reads and refreshes; rpc's own request runs outside this lock.
     */
    private val sessionLock = Mutex()
    /** Thrown when the returned HTTP status wasn't 2xx. */
    class CloudException(val code: Int, message: String) : Exception(message)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once a cloud session exists. */
    fun hasSession(context: Context): Boolean =
        prefs(context).getString("refresh", null) != null

    /** Drop and forget the cloud identity. */
    fun forget(context: Context) {
        // With the refresh token gone, hasSession turns false and the next accessToken call signs
        // up a new identity.
        prefs(context).edit().clear().apply()
    }

    /**
     * Call an RPC with the bearer token. Refreshes the session when the access token is
     * missing or near expiry, and retries once on an auth (401) failure.
     */
    suspend fun rpc(context: Context, name: String, body: JSONObject = JSONObject()): String {
        val token = accessToken(context)
        return try {
            request("/rest/v1/rpc/$name", body, token)
        } catch (e: CloudException) {
            // The retry forces a refresh even if the stored expiry looks valid; a second failure
            // of any kind goes to the caller.
            if (e.code == 401) request("/rest/v1/rpc/$name", body, accessToken(context, forceRefresh = true))
            else throw e
        }
    }

    /**
     * Returns a valid access token, and — when forced or close to expiry — refreshes it.
     * Without a refresh token, or if the refresh is rejected with a 4xx status, a fresh
     * anonymous identity is signed up instead.
     */
    private suspend fun accessToken(context: Context, forceRefresh: Boolean = false): String {
        sessionLock.withLock {
            val sp = prefs(context)
            val access = sp.getString("access", null)
            val refreshToken = sp.getString("refresh", null)
            val expiresAt = sp.getLong("expires_at", 0L)

            // The token counts as stale 60 s before its stored expiry; the default of 0 makes a
            // missing expiry always stale.
            fun fresh(): Boolean = System.currentTimeMillis() < expiresAt - 60_000
            if (!forceRefresh && access != null && fresh()) return access

            val response = if (refreshToken == null) {
                signUp()
            } else {
                try {
                    request("/auth/v1/token?grant_type=refresh_token",
                        JSONObject().put("refresh_token", refreshToken), null)
                } catch (e: CloudException) {
                    // Any 4xx on refresh replaces the identity with a new anonymous one; other
                    // statuses are rethrown and the stored session is kept.
                    if (e.code in 400..499) {
                        signUp()
                    } else {
                        throw e
                    }
                }
            }
            val json = JSONObject(response)
            val newAccess = json.getString("access_token")
            sp.edit()
                .putString("access", newAccess)
                .putString("refresh", json.getString("refresh_token"))
                .putLong("expires_at", System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000L)
                .apply()
            return newAccess
        }
    }

    private suspend fun signUp(): String = request("/auth/v1/signup", JSONObject(), null)

    /**
     * Posts body as JSON with the apikey header, and with a bearer only when one is given; returns
     * the body text on 2xx, otherwise throws CloudException with at most 300 chars of the error
     * body.
     */
    private suspend fun request(path: String, body: JSONObject, bearer: String?): String =
        withContext(Dispatchers.IO) {
            val conn = (URL(URL_BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", PUBLISHABLE_KEY)
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                // errorStream may be null, in which case the text is empty.
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) throw CloudException(code, text.take(300))
                text
            } finally {
                // Runs even when writing or reading throws.
                conn.disconnect()
            }
        }

    private const val TIMEOUT_MS = 15_000
}
