package com.dralevan.app.util

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

/**
 * Protección frente a manipulación.
 *
 * En cada pasada se comprueba el acceso a datos de uso, el permiso de
 * mostrarse encima, la hora automática del sistema y el latido del
 * servicio. Si algo cae con el guardia armado se guarda el motivo concreto.
 */
object TamperGuard {
    private const val PREFS = "screenpact_guard"
    private const val KEY_ARMED = "armed"
    private const val KEY_BEAT_BOOT = "beat_boot"
    private const val KEY_BEAT_UPTIME = "beat_uptime"
    private const val KEY_REASON = "reason"
    /** Pasada sin latido (servicio parado más de 15 min). */
    private const val MAX_GAP_MS = 15 * 60 * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only records while armed; when disarmed the reason is dropped without being stored.
     */
    fun flag(context: Context, reason: String) {
        if (isArmed(context)) {
            prefs(context).edit()
                .putString(KEY_REASON, reason)
                .apply()
        }
    }

    /** Aviso pendiente marcado al detectar una avería del muro. */
    fun strictHintPending(context: Context): Boolean =
        prefs(context).getBoolean(KEY_STRICT_HINT, false) &&
            !prefs(context).getBoolean(KEY_STRICT_HINT_DONE, false)

    /**
     * The done flag keeps strictHintPending false from now on, even if a later pass sets the hint
     * again.
     */
    fun dismissStrictHint(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_STRICT_HINT_DONE, true)
            .remove(KEY_STRICT_HINT)
            .apply()
    }

    /** Borra el motivo guardado. */
    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_REASON)
            .apply()
    }
    private const val KEY_STRICT_HINT = "strict_hint"
    private const val KEY_STRICT_HINT_DONE = "strict_hint_done"

    const val REASON_USAGE_ACCESS =
        "Se quitó el acceso a datos de uso de DraleVan."
    const val REASON_OVERLAY =
        "Se quitó el permiso de mostrarse encima de otras apps."
    const val REASON_STRICT_OFF =
        "Se quitó el modo estricto desde los Ajustes de Android."
    const val REASON_MANUAL_CLOCK =
        "Tienes la fecha y hora en manual. Activa la hora automática en Ajustes para volver a usar esta app."
    const val REASON_SERVICE_STOPPED = "DraleVan estuvo parado un rato."

    /** Hora automática activa. */
    fun isAutoTime(context: Context): Boolean =
        Settings.Global.getInt(
            context.contentResolver, Settings.Global.AUTO_TIME, 1
        ) == 1

    /**
     * Contador de arranques del sistema: cambia en cada arranque del
     * dispositivo. Devuelve -1 si el ajuste no existe: en ese caso no
     * puede usarse como señal.
     */
    private fun bootCount(context: Context): Int =
        Settings.Global.getInt(
            context.contentResolver, Settings.Global.BOOT_COUNT, -1
        )

    fun isArmed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ARMED, false)

    fun savedReason(context: Context): String? =
        prefs(context).getString(KEY_REASON, null)

    /**
     * Pasada del evaluador. Gestiona el armado, el latido y el muro de
     * permisos. Devuelve el motivo si la pasada encontró algo malo.
     */
    fun evaluate(context: Context, hasFriends: Boolean): String? {
        val p = prefs(context)
        val access = UsageStatsHelper.hasUsageAccess(context)
        val overlay = PermissionsHelper.canDrawOverlays(context)
        val boot = bootCount(context)
        // Uptime restarts on every boot, so it is only compared with a beat saved under the same
        // boot count.
        val now = SystemClock.uptimeMillis()

        if (!hasFriends) {
            // Sin amigos se desarma y se borra el motivo, guardando el latido.
            p.edit()
                .putBoolean(KEY_ARMED, false)
                .remove(KEY_REASON)
                .putLong(KEY_BEAT_UPTIME, now)
                .putInt(KEY_BEAT_BOOT, boot)
                .apply()
            return null
        }

        val editor = p.edit()

        // Con el guardia armado y sin motivo previo se busca una avería nueva.
        // Un latido del mismo arranque con demasiado tiempo de uptime sin
        // latir significa que el servicio estuvo parado.
        val armed = p.getBoolean(KEY_ARMED, false)
        // A saved reason blocks new detection, so only the first fault is kept until clear()
        // removes it.
        if (armed && savedReason(context) == null) {
            // MIN_VALUE never equals a real boot count, so with no saved beat a stopped service
            // cannot be reported.
            val beatBoot = p.getInt(KEY_BEAT_BOOT, Int.MIN_VALUE)
            // Defaulting to now makes the gap zero when no beat was saved.
            val beatUptime = p.getLong(KEY_BEAT_UPTIME, now)
            val reason = when {
                !access -> REASON_USAGE_ACCESS
                !overlay -> REASON_OVERLAY
                // Example: beat at uptime 1,000,000 and now 1,950,000 on the same boot gives
                // 950,000 ms, over the 900,000 ms limit. A boot count of -1 disables this check.
                boot != -1 && boot == beatBoot &&
                    (now - beatUptime) > MAX_GAP_MS -> REASON_SERVICE_STOPPED
                else -> null
            }
            if (reason != null) {
                editor.putString(KEY_REASON, reason)
                editor.putBoolean(KEY_STRICT_HINT, true)
            }
        }

        // Se arma en cuanto están los dos permisos.
        if (!armed && access && overlay) editor.putBoolean(KEY_ARMED, true)
        // The beat is refreshed on every pass with friends, including one that just found a fault.
        editor.putLong(KEY_BEAT_UPTIME, now)
        editor.putInt(KEY_BEAT_BOOT, boot)
        // apply() updates the in-memory values at once, so the savedReason read below already sees
        // a reason written in this pass.
        editor.apply()

        // Nothing is reported before arming; a pass that arms now goes on to the clock check.
        if (!armed && (!access || !overlay)) return null // aún armando

        // Un motivo guardado gana; si no hay, se exige la hora automática.
        val reason = savedReason(context)
            ?: if (isAutoTime(context)) null else REASON_MANUAL_CLOCK
        // The manual-clock reason is returned but never saved, so it stops as soon as automatic
        // time is back on.
        return reason
    }
}
