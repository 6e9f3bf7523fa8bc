package com.dralevan.app.data

import android.content.Context
import com.dralevan.app.util.openUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * Self-hosted update channel: remembers the newest published version so it can be offered.
 */
object Updates {

    private const val ENDPOINT = "https://www.app-site.example/dralevan/version.json"
    const val DEFAULT_URL = "https://www.app-site.example/dralevan/instalar"
    const val DEFAULT_APK = "https://www.app-site.example/dralevan/dralevan.apk"
    private const val PREFS = "dralevan_updates"
    private const val KEY_CHECKED = "checked_at"
    private const val KEY_CODE = "latest_code"
    private const val KEY_NAME = "latest_name"
    private const val KEY_URL = "latest_url"
    private const val KEY_APK = "latest_apk"
    private const val KEY_DISMISSED = "dismissed_code"
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    private const val CHECK_EVERY_MS = 24L * 3600_000L   // once per day

    data class Latest(val code: Int, val name: String, val url: String, val apk: String)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The pending update to show — null when current, dismissed, or never checked. */
    fun pending(context: Context): Latest? {
        val p = prefs(context)
        val code = p.getInt(KEY_CODE, 0)
        // 102 is the version code of this build.
        if (code <= 102 || code == p.getInt(KEY_DISMISSED, 0)) return null
        return Latest(
            code,
            p.getString(KEY_NAME, "") ?: "",
            p.getString(KEY_URL, null) ?: DEFAULT_URL,
            p.getString(KEY_APK, null) ?: DEFAULT_APK,
        )
    }

    /** Opens the release's web page, where the APK can be downloaded and installed by hand. */
    fun download(context: Context, latest: Latest) = openUrl(context, latest.url)

    fun dismiss(context: Context, latest: Latest) {
        prefs(context).edit().putInt(KEY_DISMISSED, latest.code).apply()
    }

    /** Refresh the pending info, at most once a day. */
    suspend fun check(context: Context) {
        // Android forbids network access on the main thread.
        withContext(Dispatchers.IO) {
            val p = prefs(context)
            val now = System.currentTimeMillis()
            // A failed or non-200 check never writes the timestamp, so it is retried on the next
            // call. A clock set backwards skips checks until it passes the stored time again.
            if (now - p.getLong(KEY_CHECKED, 0L) < CHECK_EVERY_MS) return@withContext
            runCatching {
                val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    useCaches = false
                }
                try {
                    if (connection.responseCode != 200) return@runCatching
                    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    // Only accept links on our own site, even if the JSON says otherwise.
                    val url = json.optString("url").let {
                        // The trailing slash stops a longer host name that merely begins with this
                        // one from passing. An absent field gives an empty string and falls back
                        // to the default.
                        if (it.startsWith("https://www.app-site.example/")) it else DEFAULT_URL
                    }
                    val apk = json.optString("apk").let {
                        if (it.startsWith("https://www.app-site.example/")) it else DEFAULT_APK
                    }
                    // A JSON without versionCode throws here, runCatching swallows it and nothing
                    // is saved.
                    p.edit()
                        .putLong(KEY_CHECKED, now)
                        .putInt(KEY_CODE, json.getInt("versionCode"))
                        .putString(KEY_NAME, json.optString("versionName"))
                        .putString(KEY_URL, url)
                        .putString(KEY_APK, apk)
                        .apply()
                } finally {
                    connection.disconnect()
                }
            }
        }
    }
}
