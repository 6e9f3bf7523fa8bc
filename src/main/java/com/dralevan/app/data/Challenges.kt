package com.dralevan.app.data

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Challenge
import com.dralevan.app.data.db.DayRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Retos de varios días: "3 días sin \<app\>" (cap 0) o "\<app\> a \<=N min/día durante X días".
 * El progreso se calcula a partir del historial local de uso.
 */
object Challenges {

    /** Margen de menos de un minuto que se suma al tope diario. */
    private const val TOLERANCE_MS = 59_999L

    val DAY_OPTIONS = listOf(3, 7, 14)
    val MINUTE_OPTIONS = listOf(0, 15, 30)

    data class Progress(
        val challenge: Challenge,
        /** Resultado de cada día del reto, en orden. */
        val days: List<Pair<String, DayResult>>,
    ) {
        val done get() = days.count { it.second == DayResult.DONE }
        val failed get() = days.count { it.second == DayResult.FAILED }
        // A challenge is finished only once every day is DONE or FAILED.
        val finished get() =
            days.none { it.second == DayResult.UPCOMING || it.second == DayResult.TODAY_OK || it.second == DayResult.TODAY_OVER }
        val won get() = finished && failed == 0

        /** Número del día de hoy dentro del reto, si hoy es uno de sus días. */
        val todayIndex: Int?
            get() {
                val i = days.indexOfFirst { it.second == DayResult.TODAY_OK || it.second == DayResult.TODAY_OVER }
                // 1-based, so the first day of the challenge is day 1.
                return if (i < 0) null else i + 1
            }
    }

    enum class DayResult { DONE, FAILED, TODAY_OK, TODAY_OVER, UPCOMING }

    fun title(c: Challenge): String =
        if (c.dailyMinutes == 0) "${c.days} días sin ${c.appName}"
        else "${c.days} días con ${c.appName} a ${c.dailyMinutes} min o menos"

    suspend fun start(db: AppDatabase, packageName: String, appName: String, dailyMinutes: Int, days: Int): Challenge {
        val challenge = Challenge(
            id = UUID.randomUUID().toString(),
            packageName = packageName,
            appName = appName,
            dailyMinutes = dailyMinutes,
            startDay = firstDay(db, packageName, dailyMinutes),
            days = days,
        )
        db.challengeDao().upsert(challenge)
        return challenge
    }

    /**
     * Se une a un reto. Si ya empezó, arranca hoy (o mañana) y se acorta a los días que queden:
     * uno de 14 días iniciado hace 9 se convierte en uno de 5.
     * Devuelve false si ya no queda nada que jugar.
     */
    suspend fun join(db: AppDatabase, c: Challenge): Boolean {
        val today = History.dayKey()
        // A challenge that has not started yet is joined unchanged.
        val adjusted = if (c.startDay >= today) c else {
            val day = firstDay(db, c.packageName, c.dailyMinutes)
            val left = daysLeftFrom(c, day)
            // Every day of the challenge is already before the first playable day.
            if (left < 1) return false
            c.copy(startDay = day, days = left)
        }
        db.challengeDao().upsert(adjusted.copy(createdAt = System.currentTimeMillis()))
        return true
    }

    /** Días del reto que caen en [day] o después. */
    fun daysLeftFrom(c: Challenge, day: String): Int =
        dayKeys(c.startDay, c.days).count { it >= day }

    /**
     * Hoy si el uso de hoy no supera el tope diario; si ya lo supera, mañana.
     */
    private suspend fun firstDay(db: AppDatabase, packageName: String, dailyMinutes: Int): String {
        val today = History.dayKey()
        val used = db.dayRecordDao().get(today, packageName)?.usedMs ?: 0L
        // Today is skipped when it is already over the cap, because it could only end as a failed
        // day.
        return if (used > capMs(dailyMinutes)) History.daysAgo(-1) else today
    }

    suspend fun progress(db: AppDatabase, c: Challenge): Progress =
        progressOf(c, db.dayRecordDao().since(c.startDay))

    fun progressOf(c: Challenge, dayRecords: List<DayRecord>): Progress {
        val today = History.dayKey()
        // Records for other packages or from before startDay are dropped, and each day keeps a
        // single record.
        val records = dayRecords
            .filter { it.packageName == c.packageName && it.day >= c.startDay }
            .associateBy { it.day }
        val cap = capMs(c.dailyMinutes)
        val days = dayKeys(c.startDay, c.days).map { day ->
            val used = records[day]?.usedMs
            val result = when {
                day > today -> DayResult.UPCOMING
                day == today -> if ((used ?: 0) <= cap) DayResult.TODAY_OK else DayResult.TODAY_OVER
                // A past day with no usage record counts as FAILED, while today with no record
                // counts as TODAY_OK.
                used != null && used <= cap -> DayResult.DONE
                else -> DayResult.FAILED
            }
            day to result
        }
        return Progress(c, days)
    }

    /** Mensaje para compartir el reto. */
    fun shareText(p: Progress): String =
        when {
            p.won -> "Reto superado: ${title(p.challenge)}. ¿Te apuntas al siguiente?"
            p.finished -> "Terminé el reto «${title(p.challenge)}»: ${p.done} de ${p.days.size} días. " +
                "El próximo cae."
            else -> "Voy por el día ${p.todayIndex ?: 1} de ${p.days.size} del reto «${title(p.challenge)}». " +
                "¿Te apuntas?"
        }

    /** Tope diario en milisegundos, con el margen de [TOLERANCE_MS]. */
    private fun capMs(dailyMinutes: Int) = dailyMinutes * 60_000L + TOLERANCE_MS

    /**
     * Keys are yyyy-MM-dd with Locale.US digits, so plain string comparison with History.dayKey()
     * orders days correctly. The first key is startDay itself.
     */
    private fun dayKeys(startDay: String, days: Int): List<String> {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = Calendar.getInstance().apply { time = fmt.parse(startDay)!! }
        return (0 until days).map {
            // Adding DAY_OF_YEAR rolls over month and year ends.
            if (it > 0) cal.add(Calendar.DAY_OF_YEAR, 1)
            fmt.format(cal.time)
        }
    }
}
