/*
 * Draws the streak screen pieces: app icons, one token per day with its weekday letter, a
 * seven-day strip, the streak card with its next-badge progress, and badge medals. DayToken maps a
 * History.DayState to a TokenLook and passes it to DayCircle. WeekStrip repeats DayToken for the
 * last seven days, and StreakCard places that strip under its counters. For TalkBack, each token
 * or medal is merged into one node with a built description, and the inner texts have their
 * semantics cleared so nothing is read twice. A day counts as today when its key equals
 * History.dayKey() at composition time.
 */
package com.dralevan.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.core.graphics.drawable.toBitmap
import com.dralevan.app.data.History
import com.dralevan.app.ui.components.ChipButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.UsageBar
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.Strokes
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context

/** L/M/X/J/V/S/D por día de la semana (Calendar.DAY_OF_WEEK). Fija, no depende de la configuración. */
private val weekLetter = mapOf(
    Calendar.MONDAY to "L", Calendar.TUESDAY to "M", Calendar.WEDNESDAY to "X",
    Calendar.THURSDAY to "J", Calendar.FRIDAY to "V", Calendar.SATURDAY to "S",
    Calendar.SUNDAY to "D",
)

/**
 * Icono de una app instalada, cargado en Dispatchers.IO.
 * La imagen sale sin descripción propia.
 */
@Composable
fun AppIcon(
    packageName: String,
    modifier: Modifier = Modifier,
    size: Dp = Sizes.appIcon,
) {
    val context = LocalContext.current
    // produceState is keyed by packageName, so the load restarts when the package changes. It
    // starts at null and stays null if loading fails, because runCatching turns any error into
    // null.
    val bitmap by produceState<ImageBitmap?>(null, packageName) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                context.packageManager.getApplicationIcon(packageName).toBitmap().asImageBitmap()
            }.getOrNull()
        }
    }
    // The Box has a fixed size whether or not the bitmap has arrived, so the layout does not shift
    // when the icon appears.
    Box(modifier = modifier.size(size)) {
        bitmap?.let {
            Image(bitmap = it, contentDescription = null, modifier = Modifier.size(size))
        }
    }
}

/** Letra del día de semana de una clave "yyyy-MM-dd". */
fun dayLetter(dayKey: String): String {
    // SimpleDateFormat and Calendar.getInstance both use the default time zone, so the parsed
    // midnight maps back to the same weekday. A weekday missing from weekLetter yields "".
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dayKey) ?: return ""
    return Calendar.getInstance().apply { time = date }
        .let { weekLetter[it.get(Calendar.DAY_OF_WEEK)] } ?: ""
}

/**
 * Spoken text for each state, used after the day letter in DayCircle's description.
 */
private fun describe(state: History.DayState): String = when (state) {
    History.DayState.CLEAN -> "sin llegar al límite"
    History.DayState.LIMIT -> "llegaste al límite y aguantaste"
    History.DayState.KEY -> "pediste una llave"
    History.DayState.EMPTY -> "sin datos"
}

/**
 * Un día de la racha: relleno o borde e icono según el estado,
 * con una descripción legible por TalkBack.
 */
@Composable
fun DayToken(day: History.Day, modifier: Modifier = Modifier) {
    // today only matters for EMPTY: an empty today gets a TextoSuave border, which stands out more
    // than the Borde used for other empty days.
    val today = day.key == History.dayKey()
    // Following the doc comment, CLEAN and KEY tokens are filled, LIMIT is only outlined in Pacto,
    // and EMPTY shows no icon.
    val look = when (day.state) {
        History.DayState.CLEAN -> TokenLook(Sb.Pacto, null, Icons.Default.Lock, Sb.Tinta)
        History.DayState.LIMIT -> TokenLook(null, Sb.Pacto, Icons.Default.Lock, Sb.Pacto)
        History.DayState.KEY -> TokenLook(Sb.Llave, null, Icons.Default.Key, Sb.Tinta)
        History.DayState.EMPTY -> TokenLook(null, if (today) Sb.TextoSuave else Sb.Borde, null, Sb.TextoSuave)
    }
    DayCircle(day.key, look, describe(day.state), modifier)
}

/** Letra del día sobre un círculo con el aspecto de [look]. */
@Composable
fun DayCircle(dayKey: String, look: TokenLook, description: String, modifier: Modifier = Modifier) {
    // This is computed again here because DayCircle can be called directly with any key, not only
    // from DayToken.
    val today = dayKey == History.dayKey()
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {
            // For example, today's empty day reads "Hoy: sin datos", and any other day reads like
            // "L: pediste una llave".
            contentDescription = "${if (today) "Hoy" else dayLetter(dayKey)}: $description"
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The letter's own semantics are cleared because the merged description already starts
        // with it, or with "Hoy".
        Text(dayLetter(dayKey), style = MaterialTheme.typography.labelSmall,
            color = if (today) Sb.Niebla else Sb.TextoSuave, modifier = Modifier.clearAndSetSemantics {})
        Spacer(Modifier.height(Space.xxs))
        Box(
            modifier = Modifier
                // At most a token wide, and round when the day's cell is narrower.
                .widthIn(max = Sizes.dayToken)
                .aspectRatio(1f)
                .clip(Shapes.pill)
                .then(look.background?.let { Modifier.background(it) } ?: Modifier)
                .then(look.border?.let { Modifier.border(BorderStroke(Strokes.bold, it), Shapes.pill) } ?: Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the state is already spoken by the
            // container.
            look.icon?.let { Icon(it, contentDescription = null, Modifier.size(Sizes.iconM), tint = look.tint) }
        }
    }
}

/** Muestra los últimos 7 días del historial. */
@Composable
fun WeekStrip(days: List<History.Day>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the last seven entries are shown. With fewer entries there are fewer tokens, and
        // SpaceBetween spreads them across the full width.
        days.takeLast(7).forEach { d -> DayToken(d) }
    }
}

/**
 * Tarjeta de racha: días sin pedir llave en grande, días sin llegar
 * al límite debajo, la semana y la próxima insignia.
 */
@Composable
fun StreakCard(
    streaks: History.Streaks,
    week: List<History.Day>,
    actionLabel: String?,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card is clickable only when there is an action label. The chip and the card call the
    // same onAction.
    SbCard(modifier = modifier.clickable(onClick = onAction, enabled = actionLabel != null)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Tu racha", style = MaterialTheme.typography.labelMedium, color = Sb.TextoSuave)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        streaks.noKey.toString(),
                        style = MaterialTheme.typography.displayLarge,
                        color = if (streaks.noKey > 0) Sb.Pacto else Sb.Niebla,
                    )
                    Spacer(Modifier.width(Space.xs))
                    Text(
                        if (streaks.noKey == 1) "día sin pedir llave" else "días sin pedir llave",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = Space.xs),
                    )
                }
            }
            actionLabel?.let { ChipButton(it, onAction) }
        }
        val noLimitLine = buildString {
            // For example, noLimit=3, noKey=4 and bestNoKey=10 give "3 días sin llegar al límite ·
            // Récord: 10". With bestNoKey=4 the record is left out.
            append(if (streaks.noLimit == 1) "1 día sin llegar al límite" else "${streaks.noLimit} días sin llegar al límite")
            // Récord de días sin llave, solo si supera la racha actual.
            if (streaks.bestNoKey > streaks.noKey) append(" · Récord: ${streaks.bestNoKey}")
        }
        Text(
            noLimitLine,
            style = MaterialTheme.typography.bodySmall,
            color = Sb.TextoSuave,
        )
        Spacer(Modifier.height(Space.l))
        WeekStrip(week)
        // Próxima insignia; no se muestra si no queda ninguna pendiente.
        streaks.nextGoal?.let { goal ->
            Spacer(Modifier.height(Space.l))
            // For example, goal 7 and noKey 5 give "te faltan 2", and the bar below fills to 5/7,
            // about 0.71.
            val remaining = goal - streaks.noKey
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LockOpen, contentDescription = null,
                    Modifier.size(Sizes.iconS), tint = Sb.TextoSuave)
                Spacer(Modifier.width(Space.xs))
                Text(
                    "Insignia de $goal días: " +
                        if (remaining == 1) "te falta 1" else "te faltan $remaining",
                    style = MaterialTheme.typography.bodySmall, color = Sb.TextoSuave,
                )
            }
            Spacer(Modifier.height(Space.xs))
            // The fraction is the current no-key streak over the goal, so the bar reaches 1 when
            // the streak equals the goal.
            UsageBar(streaks.noKey.toFloat() / goal, Sb.Pacto, trackColor = Sb.Linea)
        }
    }
}

/**
 * Insignia de racha: cifra + "días". Rellena si ya se consiguió,
 * solo con borde si no.
 */
@Composable
fun Medal(goal: Int, earned: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {
            // Produces "Insignia de N días: conseguida" or "…: aún no". The inner number and the
            // word "días" are cleared below, so only this text is read.
            contentDescription = "Insignia de $goal días: " + if (earned) "conseguida" else "aún no"
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An earned medal is filled with Pacto. A pending one has only a Borde outline.
        Box(
            modifier = Modifier
                .size(Sizes.medal)
                .clip(Shapes.pill)
                .then(
                    if (earned) Modifier.background(Sb.Pacto)
                    else Modifier.border(BorderStroke(Strokes.bold, Sb.Borde), Shapes.pill)
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                goal.toString(),
                style = MaterialTheme.typography.titleLarge,
                color = if (earned) Sb.Tinta else Sb.TextoSuave,
                // La cifra no se anuncia aparte: la descripción del
                // contenedor ya la incluye.
                modifier = Modifier.clearAndSetSemantics {},
            )
        }
        Spacer(Modifier.height(Space.xxs))
        // The label is dimmer when the medal is not earned, and it is silent for TalkBack.
        Text(
            "días",
            style = MaterialTheme.typography.labelSmall,
            color = if (earned) Sb.Niebla else Sb.TextoSuave,
            modifier = Modifier.clearAndSetSemantics {},
        )
    }
}

/** Icono de la app como ImageBitmap de 128×128. Null si no se puede cargar. */
internal fun appIconBitmap(context: Context, packageName: String): ImageBitmap? = try {
    // Unlike AppIcon, this runs on the caller's thread and scales the icon to a fixed 128×128. Any
    // Throwable, including a missing package, gives null.
    context.packageManager.getApplicationIcon(packageName)
        .toBitmap(128, 128).asImageBitmap()
} catch (e: Throwable) {
    null
}
