/*
 * Shows the list of per-app daily limits and the dialogs that add, tighten, relax, pause, remove
 * and schedule them. AppLimitsScreen observes limits and friends from the database, and each
 * dialog is driven by its own nullable state: setting editing, options, scheduling, pickedApp or
 * pending shows that dialog, and clearing it closes it. Changes that keep or tighten a limit are
 * written straight through saveLimit. Changes that relax it go through loosen, which runs them at
 * once when there are no friends and otherwise parks them in pending until FriendCodeDialog
 * confirms. Adding an app flows from AppPickerDialog or a SuggestionCard into a MinutesDialog,
 * with the free plan sending users to Pro once three limits exist.
 */
package com.dralevan.app.ui.apps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.dralevan.app.data.History
import com.dralevan.app.data.Schedules
import com.dralevan.app.data.Stats
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.rememberIsPro
import com.dralevan.app.ui.common.AppIcon
import com.dralevan.app.ui.common.FriendCodeDialog
import com.dralevan.app.ui.common.ScheduleDialog
import com.dralevan.app.ui.common.formatMinutes
import com.dralevan.app.ui.common.rememberTodayUsage
import com.dralevan.app.ui.components.ChipButton
import com.dralevan.app.ui.components.IconAction
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.SbTextField
import com.dralevan.app.ui.components.UsageBar
import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.util.AppCatalog
import com.dralevan.app.util.InstalledApp
import com.dralevan.app.util.Suggestion
import com.dralevan.app.util.UsageStatsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lista de límites diarios por app, con sus diálogos para añadir, cambiar, pausar, quitar y
 * poner horario.
 */
@Composable
fun AppLimitsScreen(onOpenPro: (ProFeature) -> Unit) {
    val context = LocalContext.current
    // The database handle is remembered, so AppDatabase.get runs once while the screen stays in
    // composition rather than on every recomposition.
    val db = remember { AppDatabase.get(context) }
    val scope = rememberCoroutineScope()
    // Both lists start empty until the DAO flow first emits, so the empty-state branch with its
    // suggestions can show briefly before the stored limits arrive.
    val limits by db.appLimitDao().observeAll().collectAsState(initial = emptyList())
    val friends by db.friendDao().observeAll().collectAsState(initial = emptyList())

    // Each nullable state below owns one dialog: a non-null value shows that dialog for that
    // value, and null hides it. Handlers clear their state before acting, so the dialog closes
    // even when the action is deferred to pending.
    var showPicker by remember { mutableStateOf(false) }
    var pickedApp by remember { mutableStateOf<InstalledApp?>(null) }
    // Seeds the MinutesDialog for a new app: limitApp sets it to a suggestion's minutes, while
    // picking from the list resets it to 30.
    var pickedInitial by remember { mutableStateOf(30) }
    var editing by remember { mutableStateOf<AppLimit?>(null) }
    var options by remember { mutableStateOf<AppLimit?>(null) }
    var scheduling by remember { mutableStateOf<AppLimit?>(null) }

    // En el plan gratis caben tres límites; al llegar ahí, añadir otro abre Pro.
    val isPro = rememberIsPro()
    // For example, a free user with 3 limits gets true, so a suggestion tap opens Pro. A Pro user
    // never reaches this cap, whatever the count.
    val atFreeLimit = !isPro && limits.size >= 3
    // Una relajación pendiente que espera la llave de un amigo antes de aplicarse.
    var pending by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val todayUsage = rememberTodayUsage()
    // Para cada app, días de los últimos 7 (excluido hoy) en que quedó por debajo de su tope,
    // sobre los días con registro.
    var weekUnder by remember { mutableStateOf<Map<String, Pair<Int, Int>>>(emptyMap()) }
    // Candidatas cargadas fuera del hilo de composición.
    var suggestions by remember { mutableStateOf<List<Suggestion>>(emptyList()) }

    // Local wrapper that binds the screen's scope and database; the write is asynchronous and the
    // card updates once observeAll emits the new row.
    fun save(limit: AppLimit) {
        saveLimit(scope, db, limit)
    }

    // Sin amigos, relajar se aplica al momento; con amigos, espera a la llave de uno.
    fun loosen(reason: String, action: () -> Unit) {
        // This local function shadows the top-level loosen of the same name inside the screen. It
        // reads friends when called, so a relaxation made before any friend exists is applied
        // immediately.
        if (friends.isEmpty()) action() else pending = reason to action
    }

    fun limitApp(app: InstalledApp, minutes: Int) {
        // Only suggestion taps come through here; the picker buttons call showPicker directly and
        // rely on the free-plan slot count instead.
        if (atFreeLimit) {
            onOpenPro(ProFeature.APPS)
        } else {
            pickedInitial = minutes
            pickedApp = app
        }
    }

    // Keyed on limits, so it reruns whenever a limit is added, changed or removed, which refreshes
    // both the weekly tallies and the suggestions.
    LaunchedEffect(limits) {
        val from = History.daysAgo(7)
        // Records are grouped per package; a package with no records in the window gets no entry,
        // and its card then omits the weekly line.
        weekUnder = db.dayRecordDao().since(from)
            .filter { it.day != History.dayKey() }
            .groupBy { it.packageName }
            .mapValues { (_, records) ->
                val under = records.count { it.limitMinutes > 0 && it.usedMs < it.limitMinutes * 60_000L }
                // The pair is (days under, days recorded), for example 4 to 6 for four good days
                // out of six recorded.
                under to records.size
            }
        // The result is assigned back on the effect's own context, so suggestions changes only
        // after the IO work finishes.
        suggestions = withContext(Dispatchers.IO) {
            // Without usage access there is nothing to rank, so the list is left empty rather than
            // calling AppCatalog.
            if (!UsageStatsHelper.hasUsageAccess(context)) {
                emptyList()
            } else {
                // Packages that already have a limit are passed in, so they are not suggested
                // again.
                AppCatalog.suggestions(context, limits.map { it.packageName }.toSet())
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        item { Text("Tus límites", style = MaterialTheme.typography.titleLarge) }
        item { Text("Pactos con tu yo de mañana", color = Sb.TextoSuave) }

        // With no limits, suggestions are shown ahead of the add button as the starting point.
        if (limits.isEmpty()) {
            item {
                Column {
                    Text("Aún no tienes límites", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Limita aquí las apps que de verdad quieres contener.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Sb.TextoSuave,
                    )
                }
            }
            // Keyed by package name directly, since no limit cards share this list to clash with.
            items(suggestions, key = { it.app.packageName }) { s ->
                SuggestionCard(s) { limitApp(s.app, s.suggestedMinutes) }
            }
            item { Button(onClick = { showPicker = true }) { Text("Añadir app") } }
        } else {
            // onSchedule lets only Pro users open the schedule dialog; free users are sent to Pro
            // with the SCHEDULE feature.
            items(limits, key = { it.packageName }) { limit ->
                LimitCard(
                    limit = limit,
                    usedMs = todayUsage[limit.packageName] ?: 0L,
                    weekUnder = weekUnder[limit.packageName],
                    onChange = { editing = limit },
                    onOptions = { options = limit },
                    onResume = { save(limit.copy(enabled = true)) },
                    onSchedule = { if (isPro) scheduling = limit else onOpenPro(ProFeature.SCHEDULE) },
                )
            }
            if (!isPro) {
                item {
                    Text(
                        "${limits.size} de 3 apps limitadas en el plan gratis.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Sb.TextoSuave,
                    )
                }
                // One outlined add button per remaining free slot: 1 limit gives 2 buttons, 3
                // gives none, and maxOf keeps the count at 0 if there are more than 3.
                items(maxOf(0, 3 - limits.size)) {
                    OutlinedButton(onClick = { showPicker = true }) { Text("Añadir app") }
                }
                item {
                    SbCard {
                        Text("Pro", style = MaterialTheme.typography.labelMedium)
                        Text(
                            "Límites en todo lo que te quite el tiempo.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Button(onClick = { onOpenPro(ProFeature.APPS) }) { Text("Descubrir Pro") }
                    }
                }
            } else {
                item { Button(onClick = { showPicker = true }) { Text("Añadir app") } }
            }
            if (suggestions.isNotEmpty()) {
                item { Text("Sugerencias", style = MaterialTheme.typography.labelLarge) }
                // Suggestions load after the limits, so one may still name a just-limited app: the
                // "s-" key keeps it apart from that app's card.
                items(suggestions, key = SuggestionKey) { s ->
                    SuggestionCard(s) { limitApp(s.app, s.suggestedMinutes) }
                }
            }
        }
    }

    // Lowering or keeping the minutes is saved at once; only a higher value needs the friend's
    // key.
    editing?.let { limit ->
        MinutesDialog(
            title = limit.appName,
            message = "Puedes bajarlo cuando quieras. Para subirlo hará falta la llave de un amigo.",
            initial = limit.dailyLimitMinutes,
            confirm = "Guardar",
            onDismiss = { editing = null },
            onConfirm = { minutes ->
                editing = null
                if (minutes <= limit.dailyLimitMinutes) {
                    // For example, changing 30 to 20 or to 30 saves directly, while 30 to 45 goes
                    // through loosen.
                    save(limit.copy(dailyLimitMinutes = minutes))
                } else {
                    loosen("Para subir ${limit.appName} a $minutes min al día necesitas la llave de un amigo.") {
                        save(limit.copy(dailyLimitMinutes = minutes))
                    }
                }
            },
        )
    }

    options?.let { limit ->
        AlertDialog(
            onDismissRequest = { options = null },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Pausing is offered only for an active limit; a paused one is resumed from
                    // its card instead.
                    if (limit.enabled) {
                        TextButton(onClick = {
                            options = null
                            loosen("Poner en pausa el límite de ${limit.appName} requiere la llave de un amigo.") {
                                save(limit.copy(enabled = false))
                            }
                        }) { Text("Poner en pausa") }
                    }
                    TextButton(onClick = {
                        options = null
                        loosen("Quitar el límite de ${limit.appName} requiere la llave de un amigo.") {
                            // Removal deletes the row by package name rather than upserting it,
                            // and still counts as a relaxation that goes through loosen.
                            scope.launch { db.appLimitDao().delete(limit.packageName) }
                        }
                    }) { Text("Quitar esta app") }
                    TextButton(onClick = { options = null }) { Text("Cerrar") }
                }
            },
            title = { Text(limit.appName) },
            text = { Text("¿Qué quieres hacer con este límite?") },
        )
    }

    scheduling?.let { limit ->
        val oldStart = limit.scheduleStart
        val oldEnd = limit.scheduleEnd
        // Arguments are positional: name, start, end, dismiss, confirm with the new range, then an
        // optional remove callback. With no schedule yet, the dialog opens at 0 and 480.
        ScheduleDialog(
            limit.appName,
            oldStart ?: 0,
            oldEnd ?: 480,
            { scheduling = null },
            { start, end ->
                scheduling = null
                // The !! on the old ends below rely on hasSchedule being true only when both are
                // set; the && stops covers from running otherwise.
                val updated = limit.copy(scheduleStart = start, scheduleEnd = end)
                // Un horario nuevo que no cubre el anterior afloja el pacto.
                if (limit.hasSchedule && !Schedules.covers(start, end, oldStart!!, oldEnd!!)) {
                    loosen("Acortar el horario de ${limit.appName} afloja tu pacto: necesitas la llave de un amigo.") {
                        save(updated)
                    }
                } else {
                    // A first schedule, or a new one that still covers the old range, only
                    // tightens the pact, so it is saved without a key.
                    save(updated)
                }
            },
            if (limit.hasSchedule) {
                {
                    // Removing the schedule clears both ends together and is always treated as a
                    // relaxation.
                    scheduling = null
                    loosen("Para quitar el horario de ${limit.appName} necesitas la llave de un amigo.") {
                        save(limit.copy(scheduleStart = null, scheduleEnd = null))
                    }
                }
            } else {
                // Passing null tells the dialog there is no schedule to remove.
                null
            },
        )
    }

    // The action stored by loosen runs only when FriendCodeDialog confirms; dismissing drops it,
    // and nothing is saved.
    pending?.let { (reason, action) ->
        FriendCodeDialog(
            reason,
            { pending = null },
            {
                // Pending is cleared before the action runs, so the dialog closes whatever the
                // action does.
                pending = null
                action()
            },
        )
    }

    if (showPicker) {
        // Already-limited packages are passed as existing so the picker hides them.
        AppPickerDialog(
            existing = limits.map { it.packageName }.toSet(),
            onDismiss = { showPicker = false },
            onPick = {
                showPicker = false
                pickedInitial = 30
                pickedApp = it
            },
        )
    }

    // Confirming stores a new enabled limit through save and counts a LIMIT_ADDED event;
    // dismissing adds nothing.
    pickedApp?.let { app ->
        MinutesDialog(
            title = app.label,
            message = "¿Cuántos minutos al día? Luego podrás bajarlo cuando quieras, pero subirlo pedirá la llave de un amigo.",
            initial = pickedInitial,
            confirm = "Añadir",
            onDismiss = { pickedApp = null },
            onConfirm = { minutes ->
                pickedApp = null
                save(AppLimit(app.packageName, app.label, minutes, true))
                Stats.count(context, Stats.Event.LIMIT_ADDED)
            },
        )
    }
}

@Composable
private fun MinutesDialog(
    title: String,
    message: String,
    initial: Int,
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // The draft is remembered without a key, so initial is read only when the dialog first enters
    // composition; later edits come from the text field.
    var draft by remember { mutableStateOf(initial.toString()) }
    // Only whole numbers from 1 to 1440 are accepted: "45" gives 45, while "0", "1441", "" or
    // "abc" give null and disable the confirm button.
    val minutes = draft.toIntOrNull()?.takeIf { it in 1..1440 }
    // The confirm click is rebuilt when minutes or onConfirm changes, so it always sends the
    // latest parsed value, and does nothing if that value is null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = remember(minutes, onConfirm) { { minutes?.let(onConfirm) } }, enabled = minutes != null) {
                Text(confirm)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text(title) },
        text = {
            Column {
                Text(message, color = Sb.TextoSuave)
                Spacer(Modifier.height(Space.m))
                SbTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    label = "Minutos al día",
                    keyboardType = KeyboardType.Number,
                )
            }
        },
    )
}

@Composable
private fun AppPickerDialog(
    existing: Set<String>,
    onDismiss: () -> Unit,
    onPick: (InstalledApp) -> Unit,
) {
    val context = LocalContext.current
    // A null list means the apps are still loading; an empty list means loading finished with
    // nothing to show.
    var apps by remember { mutableStateOf<List<InstalledApp>?>(null) }
    var query by remember { mutableStateOf("") }
    // Cargadas fuera del hilo de composición.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the catalog loads once each time the dialog enters composition and not
        // on each keystroke.
        apps = withContext(Dispatchers.IO) { AppCatalog.launchable(context) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Elige una app") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                SbTextField(value = query, onValueChange = { query = it }, label = "Buscar")
                Spacer(Modifier.height(Space.xs))
                val list = apps
                if (list == null) {
                    Text(
                        "Cargando tus apps…",
                        modifier = Modifier.padding(vertical = Space.xl),
                        color = Sb.TextoSuave,
                    )
                } else {
                    val shown = remember(list, query, existing) {
                        // Matching ignores case, and an empty query matches every label, so the
                        // full list shows before typing; typing "ma" keeps any label containing
                        // "Ma" or "ma".
                        list.filter { it.packageName !in existing && it.label.contains(query, ignoreCase = true) }
                    }
                    LazyColumn(modifier = Modifier.fillMaxWidth().height(Sizes.pickerList)) {
                        items(shown, key = { it.packageName }) { app ->
                            Text(
                                app.label,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(app) }
                                    .padding(vertical = Space.s),
                            )
                        }
                    }
                }
            }
        },
    )
}

@Composable
internal fun LimitCard(
    limit: AppLimit,
    usedMs: Long,
    weekUnder: Pair<Int, Int>?,
    onChange: () -> Unit,
    onOptions: () -> Unit,
    onResume: () -> Unit,
    onSchedule: () -> Unit,
) {
    // Whole minutes, rounded down: 119,999 ms gives 1 minute.
    val used = (usedMs / 60_000).toInt()
    // A zero limit would divide by zero, so the bar fraction falls back to 0.
    val fraction = if (limit.dailyLimitMinutes > 0) {
        used.toFloat() / limit.dailyLimitMinutes.toFloat()
    } else {
        0f
    }
    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(limit.packageName, size = Sizes.appIconLarge)
            Spacer(Modifier.width(Space.s))
            Column(Modifier.weight(1f)) {
                Text(limit.appName, style = MaterialTheme.typography.titleMedium)
                // A pause takes precedence over any schedule; the schedule text is shown only for
                // an enabled limit.
                val status = when {
                    !limit.enabled -> "En pausa"
                    limit.hasSchedule ->
                        "Cerrada ${Schedules.describe(limit.scheduleStart!!, limit.scheduleEnd!!)}"
                    else -> "Sin horario de cierre"
                }
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (limit.enabled && limit.hasSchedule) Sb.Llave else Sb.TextoSuave,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(formatMinutes(limit.dailyLimitMinutes), style = MaterialTheme.typography.titleLarge)
                Text("al día", style = MaterialTheme.typography.labelSmall, color = Sb.TextoSuave)
            }
        }
        // A paused limit shows neither the usage bar nor the weekly line.
        if (limit.enabled) {
            Spacer(Modifier.height(Space.m))
            // The bar turns to the warning colour at 80 percent: 24 of 30 minutes gives 0.8. Usage
            // over the limit gives a fraction above 1, which is passed through unchanged.
            UsageBar(
                fraction = fraction,
                color = if (fraction >= 0.8f) Sb.Llave else Sb.Pacto,
                trackColor = Sb.Linea,
            )
            Spacer(Modifier.height(Space.xs))
            val streak = buildString {
                append("Hoy ${formatMinutes(used)}")
                // Null when the app has no day records in the window, so only today's usage is
                // shown.
                if (weekUnder != null) {
                    append(" · Esta semana, ${weekUnder.first} de ${weekUnder.second} días por debajo")
                }
            }
            Text(streak, style = MaterialTheme.typography.bodySmall, color = Sb.TextoSuave)
        }
        Spacer(Modifier.height(Space.s))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            // Con el límite en pausa, la acción principal es reactivarlo.
            if (limit.enabled) {
                ChipButton(text = "Cambiar", onClick = onChange)
            } else {
                ChipButton(text = "Reactivar", onClick = onResume)
            }
            ChipButton(text = "Horario", onClick = onSchedule)
            Spacer(Modifier.weight(1f))
            IconAction(Icons.Default.MoreVert, "Más opciones de ${limit.appName}", onOptions)
        }
    }
}

@Composable
internal fun SuggestionCard(s: Suggestion, onLimit: () -> Unit) {
    // The tap callback comes from the screen, which routes it through limitApp so the free-plan
    // cap is checked before a MinutesDialog opens.
    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(s.app.packageName, size = Sizes.appIconLarge)
            Spacer(Modifier.width(Space.s))
            // The average is truncated to whole minutes before formatting, like the usage on
            // LimitCard.
            Column(Modifier.weight(1f)) {
                Text(s.app.label, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${formatMinutes((s.averageMs / 60_000).toInt())} al día de media",
                    style = MaterialTheme.typography.bodySmall,
                    color = Sb.TextoSuave,
                )
            }
            // The chip shows the same minutes that will seed the MinutesDialog, which the user can
            // still change before adding.
            ChipButton(text = "Limitar a ${formatMinutes(s.suggestedMinutes)}", onClick = onLimit)
        }
    }
}

// The screen's save, loosen and limitApp, for the row and action classes that hold their state.
internal fun saveLimit(scope: CoroutineScope, db: AppDatabase, limit: AppLimit) {
    // Returns at once; the upsert runs later in the caller's scope, and the screen sees the change
    // through the DAO's observed flow.
    scope.launch { db.appLimitDao().upsert(limit) }
}

internal fun loosen(
    friends: State<List<Friend>>,
    pending: MutableState<Pair<String, () -> Unit>?>,
    reason: String,
    action: () -> Unit,
) {
    // Reads the friends list when called: with none, the action runs now; otherwise pending holds
    // the reason and the action until a key is confirmed.
    if (friends.value.isEmpty()) action() else pending.value = reason to action
}

internal fun limitApp(
    atFreeLimit: Boolean,
    onOpenPro: (ProFeature) -> Unit,
    pickedInitial: MutableState<Int?>,
    pickedApp: MutableState<InstalledApp?>,
    app: InstalledApp,
    minutes: Int,
) {
    // At the free cap this opens Pro with the APPS feature and leaves both state holders
    // unchanged; otherwise setting pickedApp opens the minutes dialog.
    if (atFreeLimit) {
        onOpenPro(ProFeature.APPS)
    } else {
        pickedInitial.value = minutes
        pickedApp.value = app
    }
}
