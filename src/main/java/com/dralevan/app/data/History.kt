package com.dralevan.app.data

import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.DayRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Histórico diário por app-registro. */
object History {

    /**
     * Locale.US keeps the digits ASCII, so keys compare as dates. Days follow the device's default
     * time zone.
     */
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    fun dayKey(millis: Long = System.currentTimeMillis()): String = dayFormat.format(Date(millis))
    fun daysAgo(n: Int): String = dayKey(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }.timeInMillis)

    /** Registra/atualiza o uso de hoje de todo app-regra. */
    suspend fun recordToday(db: AppDatabase, limits: List<AppLimit>, todayMs: Map<String, Long>) {
        val key = dayKey()
        val dao = db.dayRecordDao()
        limits.forEach { l ->
            val prev = dao.get(key, l.packageName)
            // usedMs is replaced by the latest total, while unlocks is carried over from the
            // stored record (0 if none).
            dao.upsert(DayRecord(key, l.packageName, todayMs[l.packageName] ?: 0L,
                l.dailyLimitMinutes, prev?.unlocks ?: 0))
        }
    }

    /** Conta um desbloqueio "em nome do dia" num app. */
    suspend fun countUnlock(db: AppDatabase, pkg: String) {
        val key = dayKey()
        val dao = db.dayRecordDao()
        val prev = dao.get(key, pkg) ?: DayRecord(key, pkg)
        dao.upsert(prev.copy(unlocks = prev.unlocks + 1))
    }

    // ── Histórico & streaks ──

    enum class DayState { EMPTY, CLEAN, LIMIT, KEY }

    private fun stateOf(recs: List<DayRecord>): DayState = when {
        recs.isEmpty() -> DayState.EMPTY
        // Unlocks are checked before the limit, so a day that used a key and also hit the limit
        // counts as KEY. LIMIT days still count toward the no-key streak.
        recs.any { it.unlocks > 0 } -> DayState.KEY
        // A limit of 0 means no limit. For example, 30 minutes is 1,800,000 ms.
        recs.any { it.limitMinutes > 0 && it.usedMs >= it.limitMinutes * 60_000L } -> DayState.LIMIT
        else -> DayState.CLEAN
    }

    data class Day(val key: String, val state: DayState, val usedMs: Long)

    data class Streaks(
        val noKey: Int, val noLimit: Int,
        val bestNoKey: Int, val bestNoLimit: Int,
    ) {
        /** Próxima meta de streak "sem chaves". */
        val nextGoal: Int? get() = GOALS.firstOrNull { it > noKey }
    }

    /**
     * nextGoal picks the first goal above noKey. noKey=7 gives 14, and past 365 it is null.
     */
    val GOALS = listOf(3, 7, 14, 30, 60, 100, 365)

    /** Últimos N dias (do mais antigo → hoje) com estado e tempo total do dia. */
    suspend fun days(db: AppDatabase, n: Int): List<Day> {
        val byDay = lastDays(db, n)
        return byDay.map { (d, recs) -> Day(d, stateOf(recs), recs.sumOf { it.usedMs }) }
    }

    /** Streaks calculadas a partir de todo o histórico registrado. */
    suspend fun streaks(db: AppDatabase): Streaks {
        // This lower bound sorts before every key dayKey produces.
        val all = db.dayRecordDao().since("0000-00-00")
        val byDay = all.groupBy { it.day }
        if (byDay.isEmpty()) return Streaks(0, 0, 0, 0)

        val earliest = byDay.keys.min()
        val states = mutableListOf<DayState>()
        var i = 0
        while (true) {
            val d = daysAgo(i)
            states += stateOf(byDay[d].orEmpty())
            // Zero-padded yyyy-MM-dd keys sort by date as strings, so this stops once the walk
            // back from today (states[0]) reaches the earliest recorded day.
            if (d <= earliest) break
            i++
        }
        fun current(pred: (DayState) -> Boolean): Int {
            // o dia atual sem registro ainda não quebra a sequência: começa a contar
            // a partir de ontem.
            val from = if (states[0] == DayState.EMPTY) 1 else 0
            return states.drop(from).takeWhile(pred).size
        }
        fun best(pred: (DayState) -> Boolean): Int {
            var max = 0; var cur = 0
            for (s in states) { if (pred(s)) { cur++; if (cur > max) max = cur } else cur = 0 }
            return max
        }
        val noKey: (DayState) -> Boolean = { it == DayState.CLEAN || it == DayState.LIMIT }
        val noLimit: (DayState) -> Boolean = { it == DayState.CLEAN }
        return Streaks(
            noKey = current(noKey),
            noLimit = current(noLimit),
            bestNoKey = best(noKey),
            bestNoLimit = best(noLimit),
        )
    }

    /** Últimos N dias (do mais antigo → hoje) com seus registros. */
    suspend fun lastDays(db: AppDatabase, n: Int): List<Pair<String, List<DayRecord>>> {
        // n - 1 makes the window include today. For n=7, it covers six days ago through today.
        val since = daysAgo(n - 1)
        val rows = db.dayRecordDao().since(since)
        val byDay = rows.groupBy { it.day }
        return (n - 1 downTo 0).map { daysAgo(it).let { d -> d to byDay[d].orEmpty() } }
    }
}
