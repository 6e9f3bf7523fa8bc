/*
 * Builds the history screen. On first composition it reads the last 7 days per app, the streak
 * counts and the last 28 days from the database once, keeps them in remembered state, and feeds
 * them to a lazy column of sections. App names come from a live flow of limits, so names can
 * update while the history values stay as first loaded. The month grid, streak records and medals
 * read from the streak and day lists. The per-app section ranks packages by total use across the
 * week and draws one card for each.
 */
package com.dralevan.app.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.data.History
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.DayRecord
import com.dralevan.app.ui.common.AppIcon
import com.dralevan.app.ui.common.DayToken
import com.dralevan.app.ui.common.Medal
import com.dralevan.app.ui.common.StreakCard
import com.dralevan.app.ui.common.formatMinutes
import com.dralevan.app.ui.components.BackButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.WeekBars
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

/** Historial: rachas, los últimos 28 días y los últimos 7 días por app. */
@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the database lookup is not repeated on every recomposition.
    val db = remember { AppDatabase.get(context) }
    // Starts empty, so cards show raw package names until the flow first emits.
    val limits by db.appLimitDao().observeAll().collectAsState(initial = emptyList())
    var week by remember { mutableStateOf<List<Pair<String, List<DayRecord>>>>(emptyList()) }
    // All-zero placeholder shown until the effect below has loaded the real counts.
    var streaks by remember { mutableStateOf(History.Streaks(0, 0, 0, 0)) }
    var month by remember { mutableStateOf<List<History.Day>>(emptyList()) }
    // Keyed on Unit, so the three reads run in order once while the screen stays in composition;
    // they are not re-run when limits change.
    LaunchedEffect(Unit) {
        week = History.lastDays(db, 7)
        streaks = History.streaks(db)
        month = History.days(db, 28)
    }
    // If two limits share a package name, associate keeps the later one.
    val nameByPkg = limits.associate { it.packageName to it.appName }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = Space.screen, vertical = Space.xs),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        item { HistoryHeader(onBack) }
        item { HistoryTitle() }
        item { StreaksSummary(streaks, month) }
        item { MonthGrid(month) }
        item { StreakDetail(streaks) }
        item { StreakBadge(streaks) }
        item { WeekTitle() }
        // Ranks packages by usedMs summed over the week, with a missing day counting as 0. Only
        // the first record for a package on each day is counted. Example: A with 30 min on two
        // days (60) comes before B with 45 min on one day.
        val packages = week.flatMap { it.second }.map { it.packageName }.distinct()
            .sortedByDescending { pkg -> week.sumOf { day -> day.second.firstOrNull { it.packageName == pkg }?.usedMs ?: 0L } }
        if (packages.isEmpty()) {
            item { NoAppsMessage() }
        } else {
            // Keys are package names. They are unique because of distinct() above, and they let
            // items keep their identity when the ranking changes.
            items(packages.size, key = { packages[it] }) { index ->
                val pkg = packages[index]
                // Both lists follow the order of week, so bar i lines up with label i; a day
                // without a record for this package becomes null.
                AppWeekCard(pkg, nameByPkg[pkg] ?: pkg, week.map { day -> day.second.firstOrNull { it.packageName == pkg } }, week.map { it.first })
            }
        }
    }
}

@Composable
private fun AppWeekCard(packageName: String, name: String, perDay: List<DayRecord?>, labels: List<String>) {
    // Days without a record are left out of the average, the key count and the day count below.
    val recorded = perDay.filterNotNull()
    // With no records this is 0, which gives WeekBars a limit of 0 ms.
    val newestLimitMinutes = recorded.lastOrNull()?.limitMinutes ?: 0
    // Las barras usan el límite del registro más reciente.
    val limitMs = newestLimitMinutes * 60_000L
    // Integer division truncates. Example: three records totalling 6,000,000 ms give 2,000,000 ms
    // per day, then 33 minutes, not 33.3.
    val avgMin = if (recorded.isEmpty()) 0 else (recorded.sumOf { it.usedMs } / recorded.size / 60_000L).toInt()
    // A day counts only if it had a limit and use stayed strictly under it; a day with no limit
    // (0) or use exactly at the limit does not count.
    val okDays = recorded.count { it.limitMinutes > 0 && it.usedMs < it.limitMinutes * 60_000L }
    val llaves = recorded.sumOf { it.unlocks }
    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(packageName, size = Sizes.iconL)
            Spacer(Modifier.width(Space.s))
            Text(name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Hidden when no keys were used, with singular wording for exactly one.
            if (llaves > 0) Text(if (llaves == 1) "1 llave" else "$llaves llaves", color = Sb.Llave, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(Space.m))
        // Days without a record become 0 so the bars keep one slot per label.
        WeekBars(perDay.map { it?.usedMs ?: 0L }, limitMs, labels)
        Spacer(Modifier.height(Space.s))
        // The "of N days" figure is the number of recorded days, which can be fewer than 7.
        Text("Media: ${formatMinutes(avgMin)} al día · $okDays de ${recorded.size} días por debajo", color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Record(value: String, label: String, modifier: Modifier) {
    SbCard(modifier) {
        Text(value, color = Sb.Pacto, style = MaterialTheme.typography.headlineLarge)
        Text(label, color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Legend() {
    Column(verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
        LegendRow(Icons.Filled.Lock, Sb.Pacto, "Verde: sin llegar al límite")
        LegendRow(Icons.Outlined.Lock, Sb.Pacto, "Borde verde: llegaste al límite y aguantaste")
        LegendRow(Icons.Filled.Key, Sb.Llave, "Llave: ese día pediste una llave")
    }
}

@Composable
private fun LegendRow(icon: ImageVector, tint: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(Sizes.iconS), tint)
        Spacer(Modifier.width(Space.xs))
        Text(text, color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun HistoryHeader(onBack: () -> Unit) {
    BackButton(onBack)
}

@Composable
private fun HistoryTitle() {
    Text("Historial", style = MaterialTheme.typography.headlineLarge)
}

/** The current streak with the last 7 of the 28 days. */
@Composable
private fun StreaksSummary(streaks: History.Streaks, month: List<History.Day>) {
    // Gives fewer than 7 days if the month list is shorter.
    StreakCard(streaks, month.takeLast(7), actionLabel = null, onAction = {})
}

/** The last 28 days, a week a row, oldest first, with what each look means. */
@Composable
private fun MonthGrid(month: List<History.Day>) {
    SbCard {
        Text("Últimas 4 semanas", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Space.m))
        Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
            // Splits the days into rows of seven, so 28 days make 4 full rows; any other length
            // leaves a shorter last row.
            month.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    week.forEach { DayToken(it) }
                }
            }
        }
        Spacer(Modifier.height(Space.m))
        Legend()
    }
}

@Composable
private fun StreakDetail(streaks: History.Streaks) {
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
        Record(streaks.bestNoKey.toString(), "Récord sin pedir llave", Modifier.weight(1f))
        Record(streaks.bestNoLimit.toString(), "Récord sin llegar al límite", Modifier.weight(1f))
    }
}

/** One medal per goal, earned once the best no-key streak has reached it. */
@Composable
private fun StreakBadge(streaks: History.Streaks) {
    SbCard {
        Text("Insignias", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Space.m))
        Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
            // Lays the goals out in rows of up to four medals, with the last row holding any
            // remainder.
            History.GOALS.chunked(4).forEach { goals ->
                Row(horizontalArrangement = Arrangement.spacedBy(Space.m)) {
                    goals.forEach { Medal(it, earned = streaks.bestNoKey >= it) }
                }
            }
        }
    }
}

@Composable
private fun WeekTitle() {
    Text("Últimos 7 días por app", style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun NoAppsMessage() {
    Text("Aún no hay días guardados de tus apps con límite.", color = Sb.TextoSuave, style = MaterialTheme.typography.bodyMedium)
}
