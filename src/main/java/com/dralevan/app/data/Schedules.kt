package com.dralevan.app.data

import com.dralevan.app.data.db.AppLimit
import java.util.Calendar

/**
 * Ventanas horarias ("cerrado de X a Y"). Minutos desde medianoche, rango inclusivo en
 * start y exclusivo en end. Si start > end, la ventana cruza medianoche (ej: 22:00–07:00).
 */
object Schedules {

    fun minutesNow(now: Long = System.currentTimeMillis()): Int {
        val c = Calendar.getInstance().apply { timeInMillis = now }
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    /** ¿Esta app está dentro de su ventana de cierre AHORA? */
    fun isClosedNow(limit: AppLimit, now: Long = System.currentTimeMillis()): Boolean {
        val start = limit.scheduleStart ?: return false
        val end = limit.scheduleEnd ?: return false
        return limit.hasSchedule && inWindow(minutesNow(now), start, end)
    }

    /**
     * Equal start and end take the first branch with an empty range, so that window never closes.
     * Example: 22:00–07:00 is start 1320, end 420; minute 60 is inside, 720 is not.
     */
    fun inWindow(minute: Int, start: Int, end: Int): Boolean =
        if (start <= end) minute in start until end else minute >= start || minute < end

    /** "H:mm". */
    fun format(minute: Int): String =
        String.format("%d:%02d", minute / 60, minute % 60)

    fun describe(start: Int, end: Int): String =
        "de ${format(start)} a ${format(end)}"

    /**
     * ¿La ventana nueva CUBRE entera a la anterior? Es decir, que cada minuto que bloqueaba
     * la anterior (incluido el de arranque) lo sigue bloqueando la nueva. Todo en minutos
     * desde medianoche, mapeado mod 1440 para las que cruzan medianoche.
    */
    fun covers(newStart: Int, newEnd: Int, oldStart: Int, oldEnd: Int): Boolean {
        val len = length(oldStart, oldEnd)
        // An old window with start equal to end has length 0, so it always counts as covered.
        for (i in 0 until len) {
            if (!inWindow((oldStart + i) % 1440, newStart, newEnd)) return false
        }
        return true
    }

    /**
     * Crossing midnight, 1320 to 420 gives (1440 - 1320) + 420 = 540 minutes.
     */
    private fun length(start: Int, end: Int): Int =
        if (start <= end) end - start else (1440 - start) + end
}
