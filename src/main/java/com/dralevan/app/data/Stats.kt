package com.dralevan.app.data

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dralevan.app.data.db.AppDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estadísticas de uso ANÓNIMAS, opcionales y desactivadas por defecto.
 * Nada se envía sin el permiso explícito del usuario. Se envían contadores de uso,
 * cuántos amigos y límites hay, los nombres de paquete de las apps con límite,
 * la versión de Android, el fabricante y un identificador aleatorio.
 * Se puede apagar en cualquier momento (y al apagarlo se borra lo local y se deja
 * de subir).
 *
 * Cómo funciona el envío: se acumulan contadores locales (no disparan nada) y
 * UNA vez al día un worker los manda, si hay conexión. Si falla se reintenta.
 */
object Stats {

    private const val PREFS = "screenpact_stats"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_ID = "stats_id"
    private const val KEY_ASKED = "asked"
    private const val WORK = "screenpact-stats"

    private const val ENDPOINT = "https://www.appstats.example/api/dralevan-stats"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** ¿Ha elegido el usuario compartir estadísticas? Por defecto NO. */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /** ¿Ya se le ha preguntado al usuario al menos una vez? */
    fun wasAsked(context: Context): Boolean = prefs(context).getBoolean(KEY_ASKED, false)

    /**
     * Decisión del usuario. Si elige NO, se borra el ID, se dejan de programar
     * los envíos, y los contadores se ponen a cero. En ningún caso se activa nada
     * sin que esto sea explícitamente true.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        // KEY_ASKED is set on either choice, so wasAsked() turns true once the user has decided
        // either way.
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).putBoolean(KEY_ASKED, true).apply()
        val wm = WorkManager.getInstance(context)
        if (enabled) {
            val req = PeriodicWorkRequest.Builder(StatsWorker::class.java, 1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already scheduled request in place, so enabling again does not
            // restart the one-day period.
            wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
        } else {
            wm.cancelUniqueWork(WORK)
            // Al desactivarlo se olvida el ID y cualquier contador.
            prefs(context).edit().remove(KEY_ID).apply()
            // Counter keys are "n_" plus the event key, the same form used by count() and send();
            // only keys of current Event entries are removed.
            Event.entries.forEach { prefs(context).edit().remove("n_${it.key}").apply() }
        }
    }

    /** Hitos de uso que se cuentan (solo números, sin descripción). */
    enum class Event(val key: String) {
        ONBOARDING_DONE("onboarding_done"),   // llegó al final de la introducción
        PACT_SEALED("pact_sealed"),           // selló un acuerdo
        LIMIT_ADDED("limit_added"),           // puso un límite
        BLOCK_SHOWN("block_shown"),           // una app quedó bloqueada
        TAMPER_BLOCK("tamper_block"),         // un intento de manipulación se bloqueó
        UNLOCKED("unlocked"),                 // hubo un desbloqueo
    }

    /** Suma 1 a un contador local. No manda nada; solo acumula. No-op si está desactivado. */
    fun count(context: Context, event: Event) {
        if (!isEnabled(context)) return
        val p = prefs(context)
        // A missing counter reads as 0, so the first event stores 1.
        p.edit().putInt("n_${event.key}", p.getInt("n_${event.key}", 0) + 1).apply()
    }

    private fun statsId(context: Context): String {
        val p = prefs(context)
        var id = p.getString(KEY_ID, null)
        // The ID is created on first send; since disabling removes it, enabling again later yields
        // a new UUID.
        if (id == null) {
            // Aleatorio, sin relación con datos del usuario.
            id = UUID.randomUUID().toString()
            p.edit().putString(KEY_ID, id).apply()
        }
        return id
    }

    /** Envía los contadores acumulados al endpoint. true si salió bien o si está desactivado. */
    internal suspend fun send(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Returning true when disabled lets the worker finish with success instead of retrying.
        if (!isEnabled(context)) return@withContext true
        val db = AppDatabase.get(context)
        // Límites: cuántos hay y los nombres de paquete de las apps limitadas.
        val limites = db.appLimitDao().getEnabled()
        val p = prefs(context)
        val ev = JSONObject()
        for (e in Event.entries) ev.put(e.key, p.getInt("n_${e.key}", 0))
        val amigos = db.friendDao().getAll().size
        val json = JSONObject().apply {
            put("sid", statsId(context))
            put("app", "1.0.2")
            put("sdk", Build.VERSION.SDK_INT)               // versión de Android
            // Capped at 30 characters.
            put("maker", Build.MANUFACTURER.lowercase().take(30))   // fabricante
            put("friends", amigos)
            put("limits", limites.size)
            // At most 30 names, each cut to 100 characters, while "limits" keeps the full count:
            // 45 limits send limits=45 and 30 names.
            put("apps", JSONArray(limites.map { it.packageName.take(100) }.take(30)))
            put("events", ev)
        }
        val ok = runCatching {
            val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Both timeouts are 15 seconds.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toString().toByteArray()) }
            val code = conn.responseCode
            conn.disconnect()
            // Only a 2xx status counts as sent; any exception, such as a timeout or no network,
            // becomes false through getOrDefault.
            code in 200..299
        }.getOrDefault(false)
        // Counters are cleared only after success, so a failed send keeps them for the retry.
        if (ok) {
            // Se reinician los contadores tras enviarlos con éxito.
            Event.entries.forEach { p.edit().remove("n_${it.key}").apply() }
        }
        ok
    }
}
