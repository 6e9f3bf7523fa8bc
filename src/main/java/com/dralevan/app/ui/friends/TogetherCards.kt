/*
 * Builds the friends-ranking cards in Compose: an opt-in card that explains what is stored and who
 * sees it, and a card that lists each friend's weekly usage. RankingCard turns millisecond totals
 * into whole minutes and shows a shared "recovered together" header only when there is at least
 * one minute. It then sorts the rows and gives a position only to members who have usage data.
 * RankLine draws each row and gives screen readers a single combined description of it.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import com.dralevan.app.ui.common.Invite
import com.dralevan.app.ui.common.formatMinutes
import com.dralevan.app.ui.components.Avatar
import com.dralevan.app.ui.components.ChipButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.StepLine
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

/** Explains what the ranking stores and who sees it, and offers the opt-in. */
@Composable
fun TogetherOffCard(error: Boolean, onEnable: () -> Unit) {
    SbCard {
        StepLine(
            title = "Ranking con tus amigos",
            body = "Quién usa menos el móvil, cuánto habéis recuperado juntos y vuestros retos.",
            icon = Icons.Filled.Groups,
            color = Sb.Linea,
        )
        Spacer(Modifier.height(Space.xs))
        Text(
            "Para verlo, tus minutos en las apps con límite se guardan en el servidor de " +
                "DraleVan y solo los ve la gente con la que tienes pacto. Sin correo ni cuenta. " +
                "Si lo apagas en Ajustes, se borra todo.",
            style = MaterialTheme.typography.bodySmall,
            color = Sb.TextoSuave,
        )
        // The connection message sits between the explanation and the button, and appears only
        // while error is true.
        if (error) {
            Spacer(Modifier.height(Space.xs))
            Text(
                "No se ha podido conectar. Mira tu conexión y vuelve a probar.",
                style = MaterialTheme.typography.bodySmall,
                color = Sb.Llave,
            )
        }
        Spacer(Modifier.height(Space.m))
        PrimaryButton("Activar el ranking", onEnable)
    }
}

/**
 * Both totals arrive in milliseconds. Each one is floored to whole minutes before it is shown.
 */
@Composable
fun RankingCard(rows: List<RankRow>, groupWonMs: Long) {
    val context = LocalContext.current
    // Integer division truncates toward zero. 150_000 ms gives 2 minutes, and 59_999 ms gives 0,
    // which hides the header below.
    val groupWonMin = (groupWonMs / 60_000L).toInt()
    SbCard {
        // The header and the share chip appear only when there is at least one whole minute. This
        // keeps a "0 min" total from being shown or shared.
        if (groupWonMin > 0) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("Juntos habéis recuperado", style = MaterialTheme.typography.labelMedium, color = Sb.TextoSuave)
                    Text(
                        formatMinutes(groupWonMin),
                        style = MaterialTheme.typography.displayLarge,
                        color = Sb.Pacto,
                    )
                    Text(
                        "en los últimos 30 días",
                        style = MaterialTheme.typography.bodySmall,
                        color = Sb.TextoSuave,
                    )
                }
                ChipButton(
                    "Compartir",
                    { Invite.shareAchievement(context, "Mis amigos y yo hemos recuperado ${formatMinutes(groupWonMin)} de móvil este mes.") },
                )
            }
            Spacer(Modifier.height(Space.l))
        }

        Text("Esta semana", style = MaterialTheme.typography.titleMedium)
        Text(
            "Uso de las apps con límite, últimos 7 días",
            style = MaterialTheme.typography.bodySmall,
            color = Sb.TextoSuave,
        )
        Spacer(Modifier.height(Space.s))

        // Members without usage data sort last and get no position.
        var position = 0
        // Sorting on the boolean first puts rows with data ahead of rows without, because false
        // sorts before true. Those rows are then ordered by ascending usage. For example, usage of
        // 3, null, 1 and 2 minutes becomes 1, 2, 3, null, with positions 1, 2, 3 and none. Ties
        // get consecutive positions, and sortedWith is stable, so tied rows keep their input
        // order.
        rows.sortedWith(compareBy<RankRow> { it.usedMs == null }.thenBy { it.usedMs ?: 0L }).forEach { row ->
            if (row.usedMs != null) position++
            RankLine(position = if (row.usedMs != null) position else null, row = row)
        }
    }
}

@Composable
private fun RankLine(position: Int?, row: RankRow) {
    // A null usedMs means the member has no data. It leaves used null, which drives the detail
    // text, the dash, and the missing right-hand value.
    val used = row.usedMs?.let { formatMinutes((it / 60_000L).toInt()) }
    val wonMin = (row.wonMs / 60_000L).toInt()
    // The no-data message takes precedence over recovered minutes. If wonMin is 0 and data exists,
    // no detail line is drawn.
    val detail = when {
        used == null -> "Aún no ha activado el ranking"
        wonMin > 0 -> "Ha recuperado ${formatMinutes(wonMin)}"
        else -> null
    }
    // The current user's row is labelled "Tú" in the text, the avatar and the spoken description.
    val name = if (row.isMe) "Tú" else row.name

    // The whole line is read out as a single description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // Null parts are dropped before joining. A ranked row reads like "Puesto 2. Name.
                // used. detail", and an unranked row starts directly with the name.
                contentDescription = listOfNotNull(
                    position?.let { "Puesto $it" },
                    name,
                    used,
                    detail,
                ).joinToString(". ")
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unranked rows show a dash, and only first place gets the highlight colour. The minimum
        // width keeps the avatars aligned whether the position has one or two digits.
        Text(
            text = position?.toString() ?: "–",
            style = MaterialTheme.typography.titleMedium,
            color = if (position == 1) Sb.Pacto else Sb.TextoSuave,
            modifier = Modifier.widthIn(min = Space.xl),
        )
        // The avatar colour marks which row belongs to the current user.
        Avatar(name, Sizes.avatar, if (row.isMe) Sb.Pacto else Sb.Llave)
        Spacer(Modifier.width(Space.s))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            detail?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Sb.TextoSuave)
            }
        }
        Spacer(Modifier.width(Space.s))
        // The usage figure is drawn on the right only when data exists, so rows without data end
        // at the name column.
        used?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
    }
    // The spacer is added after every line, including the last one, so it also pads the bottom of
    // the card.
    Spacer(Modifier.height(Space.s))
}
