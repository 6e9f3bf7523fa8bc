package com.dralevan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dralevan.app.data.TimeWon
import com.dralevan.app.ui.components.ChipButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.UsageBar
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space
import kotlin.math.abs

/** Cuántos minutos enteros hay en [ms] (trunca los segundos sueltos). */
private fun minutesOf(ms: Long) = (ms / 60_000L).toInt()

/**
 * Tarjeta de tiempo recuperado: compara la media diaria de uso antes del límite
 * con la de ahora.
 */
@Composable
fun TimeWonCard(summary: TimeWon.Summary, modifier: Modifier = Modifier) {
    val before = summary.beforePerDayMs
    val now = summary.nowPerDayMs
    // Whole minutes of the period's gain, truncated toward zero. The value can be negative, and
    // zero or negative takes the "above before" wording and colour below.
    val shown = minutesOf(summary.wonMs)
    val ctx = LocalContext.current

    // El ancho de las barras es relativo a la mayor de las dos medias
    // (como mínimo 1 para no dividir por cero).
    val maximo = maxOf(before, now, 1L).toFloat()

    // A value of 1 reads as "yesterday". Zero never reaches this text because the card returns
    // early for it.
    val periodo = if (summary.days == 1) "ayer" else "en los últimos ${summary.days} días"

    SbCard(modifier) {
        if (summary.days == 0) {
            // Recién instalado: no hay nada que comparar todavía.
            Text("Tiempo recuperado", style = MaterialTheme.typography.labelMedium, color = Sb.TextoSuave)
            Spacer(Modifier.height(Space.xxs))
            Text("Mañana verás tu primer día", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(Space.xxs))
            Text(
                "Cada día se compara con lo que usabas cada app antes de ponerle límite.",
                style = MaterialTheme.typography.bodySmall, color = Sb.TextoSuave,
            )
            // This leaves only the SbCard content lambda. The header and comparison rows are
            // skipped, not the whole composable.
            return@SbCard
        }

        // Cabecera: minutos recuperados y, si los hay, botón para compartirlos.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (shown > 0) "Has recuperado"
                    else "Vas por encima de antes",
                    style = MaterialTheme.typography.labelMedium,
                    color = Sb.TextoSuave,
                )
                // The sign is carried by the label and colour, so only the magnitude is formatted.
                // For example, -25 shows as 25 minutes in the llave colour.
                Text(
                    formatMinutes(abs(shown)),
                    style = MaterialTheme.typography.displayLarge,
                    color = if (shown > 0) Sb.Pacto else Sb.Llave,
                )
                Text(
                    if (shown > 0) periodo
                    else "$periodo, más que antes del límite",
                    style = MaterialTheme.typography.bodySmall,
                    color = Sb.TextoSuave,
                )
            }
            // Sharing is offered only for a positive gain.
            if (shown > 0) {
                ChipButton("Compartir", onClick = {
                    Invite.shareAchievement(
                        ctx,
                        "He recuperado ${formatMinutes(shown)} de móvil $periodo.",
                    )
                })
            }
        }

        Spacer(Modifier.height(Space.l))

        // Comparativa de la media diaria antes del límite y ahora.
        CompareRow(
            label = "Antes",
            minutesPerDay = minutesOf(before),
            fraction = before / maximo,
            color = Sb.TextoSuave,
        )
        Spacer(Modifier.height(Space.s))
        CompareRow(
            label = "Ahora",
            minutesPerDay = minutesOf(now),
            fraction = now / maximo,
            color = if (now <= before) Sb.Pacto else Sb.Llave,
        )

        val total = minutesOf(summary.totalWonMs)
        // The running total is shown only when it is positive and exceeds this period's figure, so
        // it never repeats the headline number.
        if (total > shown && total > 0) {
            Spacer(Modifier.height(Space.m))
            Text(
                "Desde que empezaste: ${formatMinutes(total)}",
                style = MaterialTheme.typography.bodySmall, color = Sb.TextoSuave,
            )
        }
    }
}

@Composable
private fun CompareRow(label: String, minutesPerDay: Int, fraction: Float, color: Color) {
    // Una entrada hablada por fila ("Antes: 47 minutos al día"): si no,
    // el lector lee la etiqueta, la cifra y la barra por separado sin relación.
    Column(
        Modifier.semantics(mergeDescendants = true) {
            // This uses the same formatter as the visible text, so the spoken and displayed
            // minutes match.
            contentDescription = "$label: ${formatMinutes(minutesPerDay)} al día"
        }
    ) {
        // clearAndSetSemantics: los textos y la barra no se anuncian por separado.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.clearAndSetSemantics { }) {
            Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text("${formatMinutes(minutesPerDay)} al día", style = MaterialTheme.typography.bodyMedium, color = Sb.TextoSuave)
        }
        Spacer(Modifier.height(Space.xxs))
        UsageBar(fraction = fraction, color = color, modifier = Modifier.clearAndSetSemantics { }, trackColor = Sb.Linea)
    }
}
