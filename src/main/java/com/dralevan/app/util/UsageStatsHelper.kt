package com.dralevan.app.util

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import java.util.Calendar

/**
 * Tiempo de uso por paquete vía UsageStatsManager, SOLO lectura.
 *
 * Se usa queryEvents, que repite el log de eventos de la ventana, y así
 * permite reconstruir la app en primer plano en la MISMA pasada.
 *
 * Tiempo de foreground = RESUMED → PAUSED/STOPPED de la misma actividad.
 * Se trackean las actividades resumidas del paquete actual: el segmento
 * solo se cierra cuando no queda ninguna. Pantalla apagada y keyguard
 * cierran el segmento abierto; se reabre al volver la pantalla interactiva
 * o al ocultarse el keyguard.
 */
object UsageStatsHelper {

    data class Snapshot(
        /** App en primer plano AHORA (null si no había segmento abierto). */
        val foreground: String?,
        /** Ms acumulados HOY por paquete, recortados al inicio del día actual. */
        val todayMs: Map<String, Long>
    )

    /**
     * Same values as the UsageEvents.Event type constants.
     */
    private const val ACTIVITY_RESUMED = 1
    private const val ACTIVITY_PAUSED = 2
    private const val ACTIVITY_STOPPED = 23
    private const val KEYGUARD_SHOWN = 17
    private const val KEYGUARD_HIDDEN = 18
    private const val SCREEN_INTERACTIVE = 15
    private const val SCREEN_NON_INTERACTIVE = 16
    private const val DEVICE_SHUTDOWN = 26
    private const val DEVICE_STARTUP = 27

    /** Ventana hacia atrás para arrancar con estado correcto (no limita el tracking). */
    private const val LOOKBACK_MS = 6L * 60 * 60 * 1000

    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Checks the op for this app's own uid and package; any mode other than MODE_ALLOWED
        // counts as no access.
        val mode = appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Each call replays the whole window; a caller needing both values can use one snapshot.
     */
    fun foregroundTimeTodayMs(context: Context): Map<String, Long> =
        snapshot(context).todayMs

    fun currentForegroundPackage(context: Context): String? =
        snapshot(context).foreground

    fun snapshot(context: Context): Snapshot {
        val now = System.currentTimeMillis()
        val dayStart = startOfDay(now)
        val today = HashMap<String, Long>()
        // Replay starts LOOKBACK_MS before midnight so an app already open then is known; time
        // before dayStart is clipped. Example: a segment from 23:50 to 00:20 adds 20 minutes to
        // today.
        val fg = replay(context, dayStart - LOOKBACK_MS, now) { pkg, from, to ->
            val clipped = to - maxOf(from, dayStart)
            if (clipped > 0) today.merge(pkg, clipped) { a, b -> a + b }
        }
        return Snapshot(fg, today)
    }

    /** Promedio de los últimos [days] días, excluyendo hoy. */
    fun dailyAverageMs(context: Context, days: Int = 7): Map<String, Long> {
        val now = System.currentTimeMillis()
        val todayStart = startOfDay(now)
        val from = Calendar.getInstance().apply {
            timeInMillis = todayStart
            add(Calendar.DAY_OF_YEAR, -days)
        }.timeInMillis
        val totals = HashMap<String, Long>()
        replay(context, from - LOOKBACK_MS, todayStart) { pkg, f, to ->
            val clipped = to - maxOf(f, from)
            if (clipped > 0) totals.merge(pkg, clipped) { a, b -> a + b }
        }
        // Integer division by days, even for apps used on fewer days: 70 minutes over 7 days gives
        // 10 minutes.
        return totals.mapValues { it.value / days }
    }

    /**
     * Midnight in the default time zone of Calendar.
     */
    private fun startOfDay(now: Long): Long = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Reproduce el log de eventos de [from, until) y emite cada segmento de
     * tiempo en foreground vía [onSegment]. Devuelve la app en primer plano
     * AL FINAL (solo si quedaba un segmento abierto; si no, null).
     */
    private fun replay(
        context: Context,
        from: Long,
        until: Long,
        onSegment: (pkg: String, startMs: Long, endMs: Long) -> Unit
    ): String? {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = usm.queryEvents(from, until)
        val ev = UsageEvents.Event()

        var currentPkg: String? = null
        val resumed = HashSet<String>()
        var segStart: Long? = null
        var screenOn = true
        var keyguard = false

        fun close(at: Long) {
            val p = currentPkg
            val s = segStart
            // Zero-length or reversed segments are dropped.
            if (p != null && s != null && at > s) onSegment(p, s, at)
            segStart = null
        }

        fun maybeOpen(at: Long) {
            if (segStart == null && currentPkg != null && screenOn && !keyguard) segStart = at
        }

        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            val t = ev.timeStamp
            when (ev.eventType) {
                ACTIVITY_RESUMED -> {
                    // Events without a package are skipped.
                    val pkg = ev.packageName ?: continue
                    // A new package closes the old segment and forgets its resumed activities.
                    if (pkg != currentPkg) {
                        close(t)
                        currentPkg = pkg
                        resumed.clear()
                    }
                    // Null class names all share the "" entry.
                    resumed.add(ev.className ?: "")
                    maybeOpen(t)
                }
                ACTIVITY_PAUSED, ACTIVITY_STOPPED -> {
                    // Pauses from other packages cannot close the current segment.
                    if (ev.packageName != currentPkg) continue
                    resumed.remove(ev.className ?: "")
                    // Cerrar si no queda ninguna actividad del paquete resumida.
                    if (resumed.isEmpty()) {
                        close(t)
                        currentPkg = null
                    }
                }
                SCREEN_NON_INTERACTIVE -> {
                    close(t)
                    screenOn = false
                }
                SCREEN_INTERACTIVE -> {
                    screenOn = true
                    maybeOpen(t)
                }
                KEYGUARD_SHOWN -> {
                    close(t)
                    keyguard = true
                }
                KEYGUARD_HIDDEN -> {
                    keyguard = false
                    maybeOpen(t)
                }
                // A boot boundary resets all state, since nothing resumed before it can still be
                // open.
                DEVICE_SHUTDOWN, DEVICE_STARTUP -> {
                    close(t)
                    currentPkg = null
                    resumed.clear()
                    screenOn = true
                    keyguard = false
                }
            }
        }
        // A package is reported only while a segment is open, so screen off or keyguard gives
        // null.
        val tail = segStart != null
        // An open segment is counted up to until.
        close(until)
        return if (tail) currentPkg else null
    }

    /**
     * True si desde [sinceMs] el uso salió de [pkg]: otra app (que no sea
     * esta) pasó a primer plano, se apagó la pantalla o apareció el keyguard,
     * o [pkg] quedó pausado sin volver a reanudarse.
     */
    fun leftApp(context: Context, pkg: String, sinceMs: Long): Boolean {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = usm.queryEvents(sinceMs, System.currentTimeMillis())
        val ev = UsageEvents.Event()
        var paused = false
        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            when (ev.eventType) {
                // This app coming to the front does not count as leaving.
                ACTIVITY_RESUMED ->
                    if (ev.packageName == pkg) paused = false
                    else if (ev.packageName != context.packageName) return true
                ACTIVITY_PAUSED ->
                    if (ev.packageName == pkg) paused = true
                SCREEN_NON_INTERACTIVE, KEYGUARD_SHOWN -> return true
            }
        }
        // A pause without a later resume counts as leaving; ACTIVITY_STOPPED is not checked here.
        return paused
    }
}
