/*
 * Builds the home screen as one scrolling column of cards, each shown or hidden according to
 * loaded state. HomeScreen observes limits and friends from the database and reads today's usage,
 * permissions and Pro status. It also polls streaks, week history, time won and the strict hint on
 * a 30 s loop. Nothing is drawn until both database flows have emitted. The private cards only
 * render what they receive and report taps back through callbacks, except UpdateCard, which also
 * drives SelfUpdate and reacts to its shared state flow.
 */
package com.dralevan.app.ui.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings as SystemSettings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.History
import com.dralevan.app.data.SelfUpdate
import com.dralevan.app.data.TimeWon
import com.dralevan.app.data.Updates
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.rememberIsPro
import com.dralevan.app.ui.common.AppIcon
import com.dralevan.app.ui.common.PermissionCards
import com.dralevan.app.ui.common.TimeWonCard
import com.dralevan.app.ui.common.WeekStrip
import com.dralevan.app.ui.common.formatDay
import com.dralevan.app.ui.common.rememberPermissionState
import com.dralevan.app.ui.common.rememberTodayUsage
import com.dralevan.app.ui.components.Avatar
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.UsageBar
import com.dralevan.app.ui.components.UsageRing
import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.util.TamperGuard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home: settings header, permission, update and strict-mode cards, pact state,
 * streaks and today's usage per app.
 */
@Composable
fun HomeScreen(
    onPair: () -> Unit,
    onAddApps: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenPro: (ProFeature) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one database handle across recompositions instead of calling AppDatabase.get
    // on every redraw.
    val db = remember { AppDatabase.get(context) }
    // Both flows start as null so the screen can tell "not loaded yet" apart from "loaded and
    // empty"; see the early returns below.
    val limits by db.appLimitDao().observeAll().collectAsState(null)
    val friends by db.friendDao().observeAll().collectAsState(null)
    val usage = rememberTodayUsage()
    val permissions = rememberPermissionState()
    val isPro = rememberIsPro()

    // Placeholder values, shown until the polling loop below finishes its first pass.
    var streaks by remember { mutableStateOf(History.Streaks(0, 0, 0, 0)) }
    var week by remember { mutableStateOf<List<History.Day>>(emptyList()) }
    var timeWon by remember { mutableStateOf<TimeWon.Summary?>(null) }
    // Seeded synchronously so the hint and update cards can appear on the very first frame, before
    // any effect has run.
    var strictHint by remember { mutableStateOf(TamperGuard.strictHintPending(context)) }
    var update by remember { mutableStateOf(Updates.pending(context)) }

    // Runs once each time HomeScreen enters composition. It re-reads pending after check returns,
    // so a release found by the check appears without leaving the screen.
    LaunchedEffect(Unit) {
        Updates.check(context)
        update = Updates.pending(context)
    }

    // Refreshes streaks, the last 7 days, time won and the strict hint every 30 s.
    LaunchedEffect(Unit) {
        // The loop never exits on its own; LaunchedEffect cancels it at the delay when HomeScreen
        // leaves composition.
        while (true) {
            streaks = History.streaks(db)
            week = History.days(db, 7)
            timeWon = TimeWon.summary(db)
            strictHint = TamperGuard.strictHintPending(context)
            delay(30_000)
        }
    }

    // Returning here draws nothing until both lists have loaded. Both effects above are already
    // registered, so polling and the update check run during this wait too.
    val currentLimits = limits ?: return
    val currentFriends = friends ?: return
    // Picks the oldest-added friend that FriendCodes.canUnlock accepts against the whole list. A
    // null keeper means no pact, which switches between NoPactCard and PactCard below.
    val keeper: Friend? = currentFriends
        .sortedBy { it.addedAt }
        .firstOrNull { FriendCodes.canUnlock(it, currentFriends) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.l),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "DraleVan",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onOpenSettings) {
                    Icon(
                        imageVector = Icons.Outlined.Settings,
                        contentDescription = "Ajustes",
                    )
                }
            }
        }

        // Shown only while permissions.requiredOk is false.
        if (!permissions.requiredOk) {
            item { PermissionCards(permissions, onlyMissing = true) }
        }

        // Dismissing records this release, so Updates.pending hides it until a newer one comes.
        update?.let { latest ->
            item {
                UpdateCard(
                    latest,
                    onDownload = { Updates.download(context, latest) },
                    onDismiss = {
                        Updates.dismiss(context, latest)
                        update = null
                    },
                )
            }
        }

        // Hidden for Pro users. Both buttons persist the dismissal through TamperGuard and also
        // clear the local flag, so the card vanishes at once instead of waiting up to 30 s for the
        // polling loop.
        if (strictHint && !isPro) item {
            StrictHintCard(
                onSee = {
                    TamperGuard.dismissStrictHint(context)
                    strictHint = false
                    onOpenPro(ProFeature.STRICT)
                },
                onDismiss = {
                    TamperGuard.dismissStrictHint(context)
                    strictHint = false
                },
            )
        }

        if (keeper == null) {
            item {
                // Invite sends plain text through the system share chooser; FLAG_ACTIVITY_NEW_TASK
                // lets startActivity work even when the context is not an Activity.
                NoPactCard(
                    onPair,
                    onInvite = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "¿Sellamos un pacto en DraleVan?")
                        context.startActivity(
                            Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                )
            }
        }

        // Time won and streaks are shown only once at least one limit row exists.
        if (currentLimits.isNotEmpty()) {
            // Skipped until TimeWon.summary has returned at least once, because timeWon starts as
            // null.
            timeWon?.let { summary ->
                item { TimeWonCard(summary) }
            }
            item {
                SbCard {
                    // With noLimit 3 and bestNoLimit 5 this reads "Streak: 3 days in a row
                    // under limit. Best: 5."; a zero current streak shows only the best.
                    val streakLabel = if (streaks.noLimit > 0) {
                        "Streak: ${streaks.noLimit} days in a row under limit. " +
                            "Best: ${streaks.bestNoLimit}."
                    } else {
                        "Best streak: ${streaks.bestNoLimit} days. Today is a fresh start."
                    }
                    Text(streakLabel, style = MaterialTheme.typography.bodyMedium)
                    // Pro gates the week dots and also decides where the button leads: the history
                    // screen for Pro, otherwise the Pro screen with ProFeature.HISTORY.
                    if (isPro) {
                        Spacer(Modifier.height(Space.xs))
                        Text(
                            "This week:",
                            style = MaterialTheme.typography.labelSmall,
                            color = Sb.TextoSuave,
                        )
                        Spacer(Modifier.height(Space.xxs))
                        WeekStrip(week)
                    }
                    Spacer(Modifier.height(Space.xs))
                    QuietButton(
                        if (isPro) "Full history" else "Your week (Pro) →",
                        onClick = if (isPro) onOpenHistory else { { onOpenPro(ProFeature.HISTORY) } },
                    )
                }
            }
        }

        // Exactly one of the onboarding card and TodayCard is shown. The choice depends only on
        // whether limit rows exist, so TodayCard appears even when every limit is paused.
        if (currentLimits.isEmpty()) {
            item {
                SbCard {
                    Text(
                        "Which apps need a limit?",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(Space.xxs))
                    Text(
                        "You choose which ones get cut off. TikTok, YouTube, X: whichever " +
                            "eat your day.",
                        color = Sb.TextoSuave,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(Space.m))
                    PrimaryButton("Choose apps", onClick = onAddApps)
                }
            }
        } else {
            item { TodayCard(currentLimits, usage) }
        }

        if (keeper != null) {
            // others counts every friend except the keeper, including friends that canUnlock
            // rejected; with three friends it passes 2.
            item { PactCard(keeper, currentFriends.count { it.id != keeper.id }) }
        }
    }
}

/** Share of the daily limit already used, or -1 when the limit is paused or unset. */
internal fun fractionOf(limit: AppLimit, usage: Map<String, Long>): Float {
    // Used milliseconds are divided by the limit in milliseconds. For example, 45 min used is
    // 2,700,000 ms against a 60-minute limit of 3,600,000 ms, giving 0.75. The result exceeds 1
    // once the limit is passed.
    if (limit.enabled && limit.dailyLimitMinutes > 0) {
        return (usage[limit.packageName] ?: 0L) / (limit.dailyLimitMinutes * 60_000f)
    }
    // Any real share is at least 0, so -1 sorts paused or unlimited apps after every active one in
    // TodayCard's descending sort.
    return -1f
}

@Composable
private fun UpdateCard(
    latest: Updates.Latest,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomposes this card whenever SelfUpdate reports a new install state.
    val state by SelfUpdate.state.collectAsState()
    // The callback ignores the permission result, so installation starts whether notifications
    // were granted or denied.
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        scope.launch { SelfUpdate.install(context, latest) }
    }
    // On Android 13+ the notification permission is asked before installing.
    val update: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Installation waits until the permission dialog closes; the launcher callback above
            // then starts it.
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            scope.launch { SelfUpdate.install(context, latest) }
        }
    }

    SbCard {
        Text(
            if (latest.name.isNotBlank()) "Hay una versión nueva: ${latest.name}" else "Hay una versión nueva",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(Space.xxs))
        // The explanation text and the buttons below are chosen from the same state, so each
        // message pairs with the action it describes.
        Text(
            when (state) {
                SelfUpdate.State.NeedsPermission ->
                    "Android te pide permitir que DraleVan instale su actualización. " +
                        "Actívalo, vuelve y pulsa Actualizar."
                SelfUpdate.State.Installing ->
                    "Confirma en la ventana de Android. La app se cerrará y te avisará para abrirla."
                SelfUpdate.State.Failed ->
                    "No se ha podido actualizar desde aquí. Descárgala desde la web e instálala encima."
                else ->
                    "Se instala encima de esta. Tus pactos, límites y llaves se quedan como están."
            },
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(Space.m))
        // Binding state to current lets the smart cast reach Downloading's fraction, since a
        // delegated property cannot be smart-cast.
        when (val current = state) {
            is SelfUpdate.State.Downloading -> {
                // A fraction of 0.42 shows "Descargando… 42 %"; toInt truncates, so 0.999 shows
                // 99.
                Text(
                    "Descargando… ${(current.fraction * 100).toInt()} %",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(Space.xs))
                UsageBar(fraction = current.fraction, color = Sb.Llave)
            }
            SelfUpdate.State.NeedsPermission -> {
                // Opens the system screen where the user lets this package install apps. After
                // granting, the user comes back and presses Actualizar, which retries through
                // update.
                PrimaryButton("Dar permiso", onClick = {
                    context.startActivity(
                        Intent(
                            SystemSettings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                })
                Spacer(Modifier.height(Space.xs))
                OutlineButton("Actualizar", onClick = update)
            }
            SelfUpdate.State.Installing -> {
                OutlineButton("Volver a intentarlo", onClick = update)
            }
            SelfUpdate.State.Failed -> {
                // After a failure the only action is onDownload, which HomeScreen wires to
                // Updates.download.
                PrimaryButton("Descargar desde la web", onClick = onDownload)
            }
            // Only the idle state offers dismissal; while downloading, no button is shown at all.
            SelfUpdate.State.Idle -> {
                PrimaryButton("Actualizar", onClick = update)
                Spacer(Modifier.height(Space.xs))
                QuietButton("Ahora no", onClick = onDismiss)
            }
            else -> {}
        }
    }
}

@Composable
private fun StrictHintCard(onSee: () -> Unit, onDismiss: () -> Unit) {
    // Stateless; HomeScreen owns both the TamperGuard dismissal and hiding the card.
    SbCard {
        Text(
            "Alguien intentó saltarse el pacto",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(Space.xxs))
        Text(
            "Si queréis ir más en serio, con el modo estricto desinstalar DraleVan " +
                "también pide la llave de un amigo.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(Space.m))
        OutlineButton("Ver el modo estricto", onClick = onSee)
        Spacer(Modifier.height(Space.xs))
        QuietButton("Ahora no", onClick = onDismiss)
    }
}

@Composable
private fun NoPactCard(onPair: () -> Unit, onInvite: () -> Unit) {
    // Pairing is the primary action and inviting the secondary one; HomeScreen handles both
    // through its callbacks.
    SbCard {
        Text(
            "Aún no tienes pacto",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(Space.xxs))
        Text(
            "Sin un amigo con tu llave, nadie podrá desbloquearte. Queda con alguien " +
                "y escanead vuestros QR.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(Space.m))
        PrimaryButton("Sellar un pacto", onClick = onPair)
        Spacer(Modifier.height(Space.xs))
        OutlineButton("Invitar a un amigo", onClick = onInvite)
    }
}

@Composable
private fun PactCard(keeper: Friend, others: Int) {
    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(name = keeper.name)
            Spacer(Modifier.width(Space.m))
            Column(modifier = Modifier.weight(1f)) {
                // An others value of 0 gives the singular "tiene"; any other value gives "y N más
                // tienen".
                Text(
                    if (others == 0) {
                        "${keeper.name} tiene tu llave"
                    } else {
                        "${keeper.name} y $others más tienen tu llave"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                // The pact date is the keeper's addedAt, the same field used to pick the keeper.
                Text(
                    "Pacto desde el ${formatDay(keeper.addedAt)}",
                    color = Sb.TextoSuave,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun TodayCard(
    limits: List<AppLimit>,
    usage: Map<String, Long>,
) {
    // Paused limits and 0-minute limits are left out of the totals and the status, though they are
    // still listed as rows below.
    val active = limits.filter { it.enabled && it.dailyLimitMinutes > 0 }
    // Truncates to whole minutes, so 89,999 ms counts as 1 min.
    fun usedMin(limit: AppLimit) = ((usage[limit.packageName] ?: 0L) / 60_000L).toInt()

    val totalUsed = active.sumOf { usedMin(it) }
    val totalLimit = active.sumOf { it.dailyLimitMinutes }
    // Clamped so the ring never shows negative minutes; 70 used of 60 shows 0 min.
    val left = (totalLimit - totalUsed).coerceAtLeast(0)
    // With no active limit the ring stays empty rather than dividing by zero.
    val fraction = if (totalLimit > 0) totalUsed.toFloat() / totalLimit else 0f

    // An app counts as over at exactly its limit: 30 used of 30 is over.
    val overLimit = active.filter { usedMin(it) >= it.dailyLimitMinutes }
    val nearLimit = active.filter {
        // Near means at least 80% but not over. With a 30-minute limit, that is 24 to 29 used
        // minutes.
        it !in overLimit && usedMin(it) >= it.dailyLimitMinutes * 0.8f
    }
    // The first matching branch wins: all paused, all over, some over, some near, else on track.
    // With two active apps and one over, only that one is named as closed.
    val status = when {
        active.isEmpty() -> "Todas tus apps están en pausa."
        overLimit.size == active.size -> "Hoy ya has gastado todo tu tiempo. Mañana más."
        overLimit.isNotEmpty() -> "${overLimit.joinToString(" y ") { it.appName }} " +
            "${if (overLimit.size == 1) "está cerrada" else "están cerradas"} hasta mañana."
        nearLimit.isNotEmpty() -> "${nearLimit.first().appName} está cerca de su límite."
        else -> "Vas bien. Sigue así."
    }

    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The ring switches to the warning colour at 80% of the combined active limits.
            UsageRing(
                fraction = fraction,
                color = if (fraction >= 0.8f) Sb.Llave else Sb.Pacto,
                center = {
                    Text(
                        "$left min",
                        style = MaterialTheme.typography.titleLarge,
                    )
                },
            )
            Spacer(Modifier.width(Space.l))
            Text(
                text = status,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
        }

        // Rows list every limit, paused ones included, highest share first; fractionOf's -1 sinks
        // paused and unlimited rows to the bottom.
        limits.sortedByDescending { fractionOf(it, usage) }.forEach { limit ->
            Spacer(Modifier.height(Space.l))
            UsageRow(limit, usage[limit.packageName] ?: 0L)
        }
    }
}

@Composable
private fun UsageRow(limit: AppLimit, usedMs: Long) {
    // Uses whole minutes like TodayCard, so the bar and label agree. The sort above uses exact
    // milliseconds, so two rows with equal minutes can still be ordered by seconds.
    val used = (usedMs / 60_000L).toInt()
    // A zero limit gives an empty bar instead of a division by zero. A passed limit gives a
    // fraction above 1; for example, 90 of 60 is 1.5.
    val fraction = if (limit.dailyLimitMinutes > 0) {
        used.toFloat() / limit.dailyLimitMinutes.toFloat()
    } else 0f
    // Paused rows never take the warning colour, even when their stored limit and usage are past
    // 80%.
    val nearLimit = limit.enabled && fraction >= 0.8f

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(limit.packageName, size = Sizes.iconL)
            Spacer(Modifier.width(Space.s))
            Text(
                limit.appName,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Paused rows show "En pausa" instead of the count, but their bar still reflects usage
            // against the stored limit.
            Text(
                if (limit.enabled) "$used / ${limit.dailyLimitMinutes} min" else "En pausa",
                style = MaterialTheme.typography.bodyMedium,
                color = if (nearLimit) Sb.Llave else Sb.TextoSuave,
            )
        }
        Spacer(Modifier.height(Space.xs))
        UsageBar(
            fraction = fraction,
            color = if (nearLimit) Sb.Llave else Sb.Niebla,
            trackColor = Sb.Linea,
        )
    }
}
