/*
 * Composable cards and dialogs for the group part of the friends screen, plus one plain function
 * that sorts friends for an invite. The cards and dialogs keep no data of their own beyond local
 * dialog input. The caller passes in the data, the busy flag and any error text, and receives
 * every button press through callbacks. Only the create dialog's typed name and the invite
 * dialog's current pick are held locally, with remember. inviteCandidates returns a pair shaped
 * like InviteToGroupDialog's candidates and missing lists. GROUP_MAX_PEOPLE limits when GroupCard
 * offers its add button.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.db.PactGroup
import com.dralevan.app.ui.components.Avatar
import com.dralevan.app.ui.components.ChipButton
import com.dralevan.app.ui.components.ChoiceChip
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.SbTextField
import com.dralevan.app.ui.components.StepLine
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

// Qué aspecto tiene un grupo: el aviso de "todavía no estás en ninguno",
// la invitación, la ficha, el formulario de crear y el de añadir a alguien.

// Tope de personas en un grupo.
const val GROUP_MAX_PEOPLE = 8

/**
 * Empty state for someone with no group: it explains what a group allows and passes its one button
 * press to onCreate.
 */
@Composable
fun NoGroupCard(onCreate: () -> Unit) {
    SbCard {
        StepLine(
            "Haced un grupo",
            icon = Icons.Default.Groups,
            body = "Con tres o más, cualquiera del grupo puede darte la llave y todos veis el ranking.",
            color = Sb.Linea,
        )
        Spacer(Modifier.height(Space.s))
        OutlineButton("Crear un grupo", onClick = onCreate)
    }
}

// Una invitación recibida a un grupo.
@Composable
fun GroupInviteCard(
    invite: Together.GroupInvite,
    busy: Boolean,
    error: String?,
    onJoin: () -> Unit,
    onDecline: () -> Unit,
) {
    SbCard {
        Text("${invite.from.name} te invita a su grupo", color = Sb.TextoSuave, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(Space.xxs))
        Text(invite.name, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(Space.xxs))
        Text(
            "Cualquiera del grupo podrá darte la llave, a partir de 24\u00a0h después de entrar, y verá " +
                "tus minutos en las apps con límite.",
            color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall,
        )
        // The error line appears only when the caller passes non-null text, so clearing it means
        // passing null again.
        if (error != null) {
            Spacer(Modifier.height(Space.xs))
            Text(error, color = Sb.Llave, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(Space.m))
        // While busy, the join button is disabled and its label changes, but "Ahora no" stays
        // pressable, so onDecline can fire during a pending join.
        PrimaryButton(if (busy) "Entrando…" else "Unirme al grupo", onClick = onJoin, enabled = !busy)
        Spacer(Modifier.height(Space.xs))
        QuietButton("Ahora no", onClick = onDecline)
    }
}

// El grupo propio: sus miembros, con el botón para darle la llave a cada uno.
@Composable
fun GroupCard(
    group: PactGroup,
    members: List<Together.Member>,
    waitMs: Long,
    canInvite: Boolean,
    onGiveKey: (Together.Member) -> Unit,
    onInvite: () -> Unit,
    onLeave: () -> Unit,
) {
    SbCard {
        Text("Grupo", color = Sb.TextoSuave, style = MaterialTheme.typography.labelMedium)
        Text(group.name, style = MaterialTheme.typography.titleLarge)
        // The branches are tried in order, so a pending wait hides the key count. The hours round
        // up: waitMs 1 gives 1 h, 3_600_000 gives 1 h and 3_600_001 gives 2 h.
        val quien = when {
            waitMs > 0L -> "Sus llaves te valdrán en ${(waitMs + 3_599_999L) / 3_600_000L} h"
            // The headcount is members plus one, so members is treated as everyone except the
            // viewer. With two others it reads "3 personas".
            group.keysGiven == 1 -> "${members.size + 1} personas. Te han dado 1 llave."
            group.keysGiven > 1 -> "${members.size + 1} personas. Te han dado ${group.keysGiven} llaves."
            else -> "${members.size + 1} personas"
        }
        Text(
            quien,
            color = if (waitMs > 0L) Sb.Llave else Sb.TextoSuave,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(Space.m))
        // An empty members list makes the count "1 personas" and shows this prompt instead of
        // rows.
        if (members.isEmpty()) {
            Text(
                "Aún no hay nadie más. Añade a un amigo con el que tengas pacto.",
                color = Sb.TextoSuave, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(Space.s))
        }
        for (member in members) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(member.name, size = Sizes.avatar)
                Spacer(Modifier.width(Space.s))
                Text(
                    member.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The key chip only appears for a member with at least one of friendId or
                // installId. A member with neither is listed by name only.
                if (member.friendId != null || member.installId != null) {
                    ChipButton("Darle su llave", onClick = { onGiveKey(member) })
                }
            }
            Spacer(Modifier.height(Space.s))
        }
        // The viewer counts toward the cap. With GROUP_MAX_PEOPLE at 8, the button shows up to 6
        // other members and hides at 7.
        if (canInvite && members.size + 1 < GROUP_MAX_PEOPLE) {
            OutlineButton("Añadir a un amigo", onClick = onInvite)
            Spacer(Modifier.height(Space.xs))
        }
        // Leaving is always offered, whatever the group size or invite permission.
        QuietButton("Salir del grupo", onClick = onLeave)
    }
}

// Crear un grupo, nombrándolo. No se invita a nadie desde aquí: a los amigos
// con pacto se les añade después, con el grupo ya hecho.
@Composable
fun CreateGroupDialog(busy: Boolean, error: String?, onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // The typed name lives only while the dialog is in composition, so it starts empty each time
    // the dialog is shown again.
    var name by remember { mutableStateOf("") }
    // Confirm is enabled only for a name that is not blank and only while not busy. The name goes
    // to onCreate as typed, including any leading or trailing spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCreate(name) }, enabled = name.isNotBlank() && !busy) {
                Text(if (busy) "Creando…" else "Crear grupo")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Hacer un grupo") },
        text = {
            Column {
                Text(
                    "Después añades a tus amigos con pacto. Quien entre podrá darte la llave a las 24\u00a0h.",
                    color = Sb.TextoSuave,
                )
                Spacer(Modifier.height(Space.m))
                // Input longer than Together.MAX_GROUP_NAME is cut to that length on every change,
                // so pasted text is truncated instead of rejected.
                SbTextField(name, { name = it.take(Together.MAX_GROUP_NAME) }, "Nombre del grupo")
                // The error line sits under the field and shows only for non-null text.
                if (error != null) {
                    Spacer(Modifier.height(Space.xs))
                    Text(error, color = Sb.Llave, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

// Añadir a un amigo a un grupo ya hecho. Solo se ofrece a quien de verdad
// puede entrar: con pacto que dé llaves y en el ranking. A los que faltan se
// les nombra aparte, con el motivo.
@Composable
fun InviteToGroupDialog(
    groupName: String,
    candidates: List<Friend>,
    missing: List<Friend>,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onInvite: (Friend) -> Unit,
) {
    // De salida queda elegido el primero de la lista.
    var chosen by remember { mutableStateOf(candidates.firstOrNull()) }
    // Confirm needs a chosen friend and no busy state, and it passes that Friend to onInvite. If
    // candidates is empty, chosen starts null and the button stays disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { chosen?.let(onInvite) }, enabled = chosen != null && !busy) {
                Text(if (busy) "Invitando…" else "Invitar")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Añadir a $groupName") },
        text = {
            Column {
                // With no candidates, only this line is shown, though the missing and error
                // sections below can still appear.
                if (candidates.isEmpty()) {
                    Text("Ahora mismo no puedes añadir a nadie.", color = Sb.TextoSuave)
                } else {
                    // selectableGroup, por los lectores de pantalla: la lista
                    // se anuncia como un grupo de opciones.
                    Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                        for (friend in candidates) {
                            // Selection compares ids, not objects, so a friend rebuilt with the
                            // same id still shows as chosen. Tapping a chip replaces the single
                            // choice.
                            ChoiceChip(friend.name, chosen?.id == friend.id) { chosen = friend }
                        }
                    }
                    Spacer(Modifier.height(Space.s))
                    Text(
                        "Le llegará la invitación en su pestaña Juntos.",
                        color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Everyone who cannot be added yet is named in one comma-joined line with a shared
                // reason.
                if (missing.isNotEmpty()) {
                    Spacer(Modifier.height(Space.s))
                    Text(
                        "${missing.joinToString(", ") { it.name }}: aún no, porque su pacto tiene " +
                            "que dar llaves y tiene que haber activado el ranking.",
                        color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Errors go last, below both lists.
                if (error != null) {
                    Spacer(Modifier.height(Space.xs))
                    Text(error, color = Sb.Llave, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

// A quién se puede invitar ahora mismo, y a quién todavía no.
fun inviteCandidates(
    friends: List<Friend>,
    board: Together.Board,
    members: List<Together.Member>,
): Pair<List<Friend>, List<Friend>> {
    // Quién ya está dentro, por su uid.
    val yaEnElGrupo = members.map { it.uid }.toSet()
    // Friends flagged ios are dropped first and appear in neither list. Then anyone whose board
    // uid matches a current member's uid is dropped too.
    val todos = friends
        .filterNot { it.ios }
        .filterNot {
            // A friend with no uid on the board survives this filter, because the null check keeps
            // them.
            val uid = board.friendUids[it.id]
            uid != null && uid in yaEnElGrupo
        }
    // Friends that pass go to the first list only if FriendCodes.canUnlock holds for them and the
    // board has their uid. Everyone else goes to the second. For example, a friend with no board
    // uid lands in the second list even when canUnlock is true.
    val (conPacto, sinPacto) = todos.partition {
        FriendCodes.canUnlock(it, friends) && board.friendUids[it.id] != null
    }
    // The pair is ordered as invitable first, then not yet invitable. Both keep the order of the
    // friends input.
    return conPacto to sinPacto
}
