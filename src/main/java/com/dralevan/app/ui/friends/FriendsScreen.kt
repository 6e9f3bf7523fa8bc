/*
 * Builds the friends screen: local pacts, shared groups, the user's own challenge and friends'
 * challenges. Database DAO flows (friends, app limits, latest challenge, groups) are collected
 * into Compose state. Two polling effects keep a remote `Together.Board` and the user's challenge
 * progress up to date, and the `LazyColumn` is rebuilt from that data. Item composables receive
 * shared `MutableState` holders and flip them, and the dialogs at the bottom of `FriendsScreen`
 * open from those same holders. Dialog actions run in the remembered coroutine scope, and several
 * of them bump `syncTick` to restart the board sync.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.data.Challenges
import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.History
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Challenge
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.db.PactGroup
import com.dralevan.app.ui.common.FriendCodeDialog
import com.dralevan.app.ui.common.formatDay
import com.dralevan.app.ui.components.Avatar
import com.dralevan.app.ui.components.IconAction
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.StepLine
import com.dralevan.app.ui.components.UsageRing
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FriendsScreen(
    onAdd: () -> Unit,
    onOpenFriend: (Long) -> Unit,
    onOpenMember: (String, Together.Member) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so `AppDatabase.get` runs once while this screen stays in composition, not on
    // every recomposition.
    val db = remember { AppDatabase.get(context) }
    // Starts as an empty list until the DAO emits. The `State` object itself is also handed to
    // item composables, so they read the live list rather than a snapshot.
    val friendsState = db.friendDao().observeAll().collectAsState(initial = emptyList())
    val friends by friendsState
    val scope = rememberCoroutineScope()
    // Stays null until the first successful sync. The ranking, participant list, friends'
    // challenges and group cards are all hidden while it is null.
    var board by remember { mutableStateOf<Together.Board?>(null) }
    // Invitaciones descartadas mientras la pantalla sigue viva.
    val declinedState = remember { mutableStateOf(setOf<String>()) }
    val limitsState = db.appLimitDao().observeAll().collectAsState(initial = emptyList())
    val limits by limitsState
    val currentChallenge by db.challengeDao().observeLatest().collectAsState(initial = null)
    var progress by remember { mutableStateOf<Challenges.Progress?>(null) }
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val quittingState = remember { mutableStateOf<Challenge?>(null) }
    var quitting by quittingState
    // Read once when first composed; after that, only a successful `Together.enable` below sets it
    // to true.
    var togetherOn by remember { mutableStateOf(Together.isEnabled(context)) }
    var enableFailed by remember { mutableStateOf(false) }
    var enabling by remember { mutableStateOf(false) }
    val toDeleteState = remember { mutableStateOf<Friend?>(null) }
    var toDelete by toDeleteState
    val myGroupsState = db.pactGroupDao().observeAll().collectAsState(initial = emptyList())
    val myGroups by myGroupsState
    // Subirlo fuerza un sync nuevo.
    val syncTickState = remember { mutableIntStateOf(0) }
    var syncTick by syncTickState
    val creatingGroupState = remember { mutableStateOf(false) }
    var creatingGroup by creatingGroupState
    val invitingToState = remember { mutableStateOf<PactGroup?>(null) }
    var invitingTo by invitingToState
    val leavingState = remember { mutableStateOf<PactGroup?>(null) }
    var leaving by leavingState
    var groupBusy by remember { mutableStateOf(false) }
    val groupErrorState = remember { mutableStateOf<String?>(null) }
    var groupError by groupErrorState
    // Invitación que se está aceptando y, si falla, su id con el motivo.
    val joiningInvite = remember { mutableStateOf<String?>(null) }
    // Holds the id of the invite that failed together with the reason text.
    val joinError = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Sincroniza y trae el tablero cada minuto, solo si hay con quien
    // compararse; el primer sync de cada arranque va marcado.
    LaunchedEffect(
        togetherOn,
        friends.size,
        myGroups.size,
        currentChallenge?.id,
        syncTick,
    ) {
        // Returning here ends the effect, but any change to its keys relaunches it. So adding a
        // first friend or group starts polling without leaving the screen.
        if (!togetherOn || (friends.isEmpty() && myGroups.isEmpty())) return@LaunchedEffect
        var first = true
        while (true) {
            // A failed sync or board fetch is swallowed: the previous board stays on screen and
            // the loop tries again a minute later.
            runCatching {
                // `first` is reset on every relaunch. So bumping `syncTick` or changing the friend
                // or group count also sends a flagged first sync.
                Together.sync(context, first)
                Together.board(context)
            }.onSuccess { board = it }
            first = false
            // The delay is cancelled when the keys change or the screen leaves composition, which
            // is the only way this loop ends.
            delay(60_000)
        }
    }

    // Progreso del reto propio, recalculado cada 30 s.
    LaunchedEffect(currentChallenge) {
        // Copied to a local so the null check smart-casts, and the loop keeps using the challenge
        // that launched this effect.
        val ch = currentChallenge
        if (ch == null) {
            progress = null
            return@LaunchedEffect
        }
        while (true) {
            // Recomputed from the database every 30 seconds so elapsed time and new usage show up.
            // A new latest challenge cancels this loop and starts another.
            progress = Challenges.progress(db, ch)
            delay(30_000)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        item {
            Text(
                "Amigos",
                style = MaterialTheme.typography.headlineMedium,
                color = Sb.TextoSuave,
            )
        }
        item {
            Text(
                "Cada pacto tiene sus llaves y su vueltita. Ábrelo para darle una llave, o para romperlo si ya no estás para más cadenas.",
                color = Sb.TextoSuave,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Invitaciones a grupos en los que aún no estás y que no has descartado.
        board?.invites?.filter { inv ->
            inv.groupId !in declinedState.value && myGroups.none { it.id == inv.groupId }
        }?.forEach { inv ->
            item(key = "inv-${inv.groupId}") {
                // `GroupInviteItem` returns a function that is applied to the item scope. The
                // shared state holders let it mark the invite as joining, failed or declined, and
                // bump `syncTick` to refetch.
                GroupInviteItem(inv, joiningInvite, joinError, scope, context, syncTickState, declinedState)(this)
            }
        }

        // Solo hay con quién competir si algún amigo no usa iPhone.
        if (friends.any { !it.ios }) {
            // The opt-in card is shown only while Together is off. Once on, it is replaced by the
            // ranking.
            if (!togetherOn) {
                item {
                    SbCard {
                        Text("Competir con tus amigos",
                            style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(Space.s))
                        Text(
                            if (enableFailed)
                                "No he podido conectar ahora mismo. Prueba en un rato."
                            else
                                "Ver si lleváis los mismos pactos y apuntaros a retos juntos.",
                            color = Sb.TextoSuave,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(Space.m))
                        PrimaryButton(
                            if (enabling) "Conectando…"
                            else if (enableFailed) "Volver a intentarlo" else "Activar",
                            {
                                // The old failure is cleared first so the button switches to the
                                // connecting label instead of the retry label.
                                enableFailed = false
                                enabling = true
                                scope.launch {
                                    runCatching { Together.enable(context) }
                                        .onSuccess { togetherOn = true }
                                        .onFailure { enableFailed = true }
                                    // Runs after either outcome, so the button becomes usable
                                    // again whether the enable call succeeded or failed.
                                    enabling = false
                                }
                            },
                        )
                    }
                }
            } else {
                // No ranking card appears until the first board arrives.
                board?.let { b ->
                    item { RankingItem(b, friendsState) }
                }
            }
        }

        // El reto propio arriba, con quién más lo juega.
        val mine = progress
        // Collects the names of everyone on the board whose challenge list holds the user's
        // challenge id. For example, if the user's challenge id is 7 and a friend's board entry
        // lists a challenge with id 7, that friend's name is included.
        val mineParticipants =
            if (mine == null || board == null) emptyList()
            else namedPeople(friends, board!!)
                .filter { (_, p) -> p.challenges.any { e -> e.id == mine.challenge.id } }
                .map { it.first }
        if (mine != null) {
            item {
                ChallengeItem(mine, mineParticipants, creatingState, quittingState)
            }
        } else if (limits.isNotEmpty()) {
            item {
                NoChallengeItem(creatingState)
            }
        }
        // Retos de los demás; el que coincide con el propio ya sale en su tarjeta.
        board?.let { b ->
            namedPeople(friends, b).forEachIndexed { pi, (name, person) ->
                person.challenges.forEach { ch ->
                    if (ch.id == mine?.challenge?.id) return@forEach
                    // Progress is derived only from that person's records on the board, not from
                    // the local database.
                    val p = Challenges.progressOf(ch, person.records)
                    // Rondas terminadas hace más de tres días no se muestran.
                    if (p.finished && p.days.last().first < History.daysAgo(3)) return@forEach
                    // The person's index is part of the key, so two people playing the same
                    // challenge id still get distinct lazy keys.
                    item(key = "fc-$pi-${ch.id}") {
                        FriendChallengeItem(name, p, limitsState, ch, scope, db)
                    }
                }
            }
        }

        // Sin tablero solo se listan los grupos propios.
        if (togetherOn && board != null) {
            myGroups.forEach { g ->
                item(key = "g-${g.id}") {
                    // Each group card receives the board, the navigation callbacks and the error,
                    // invite and leave holders, so it can open the invite or leave dialogs below.
                    BoardGroupItem(g, board!!, onOpenFriend, onOpenMember,
                        groupErrorState, invitingToState, leavingState)(this)
                }
            }
            // The new-group entry comes after every group card and sets `creatingGroupState` to
            // open the create dialog.
            item(key = "g-new") { GroupsItem(myGroupsState, groupErrorState, creatingGroupState)(this) }
        } else if (myGroups.isNotEmpty()) {
            // Without a board, groups are listed by index from the local list. They use the same
            // `g-<id>` key form as the board branch.
            items(myGroups.size, key = { "g-${myGroups[it].id}" }) { GroupItem(myGroups, leavingState)(this, it) }
        }

        // `EmptyFriends` replaces the friend list entirely when there are no local friends.
        if (friends.isEmpty()) {
            item { EmptyFriends() }
        } else {
            // Each card shows the friend's 24 h wait while their key doesn't count yet.
            items(friends.size, key = { friends[it].id }) { FriendItem(friends, friendsState, onOpenFriend, toDeleteState)(this, it) }
        }
        // Always last, whether or not there are friends.
        item { FriendsActionsItem(onAdd, friendsState, context)(this) }
    }

    // `NoChallengeItem` is only placed when limits exist, but the check is repeated here. This
    // keeps the dialog from opening with an empty limit list.
    if (creating && limits.isNotEmpty()) {
        StartChallengeDialog(limits, { creating = false }) { app, dailyLimit, challengeDays ->
            creating = false
            // If no app was picked, the coroutine returns without starting a challenge.
            scope.launch { StartChallenge(db, app ?: return@launch, dailyLimit, challengeDays).execute() }
        }
    }

    quitting?.let { ch ->
        QuitChallengeDialog(ch, { quitting = null }) {
            quitting = null
            // After deletion, `observeLatest` emits a different value, which restarts or clears
            // the progress effect above.
            scope.launch { DeleteChallenge(db, ch).execute() }
        }
    }

    if (creatingGroup) {
        CreateGroupDialog(groupBusy, groupError, { creatingGroup = false }) { name ->
            groupBusy = true
            groupError = null
            scope.launch {
                // In order, the callbacks close the dialog, bump `syncTick` so the sync effect
                // relaunches and fetches the new group, store the error text, and finally clear
                // `groupBusy`.
                createGroupFor(context, name, { creatingGroup = false },
                    { syncTick += 1 }, { groupError = it }) { groupBusy = false }
            }
        }
    }

    // Invitar filtra por quiénes ya son miembros.
    invitingTo?.let { g ->
        board?.let { b ->
            val (invitables, labels) = inviteCandidates(friends, b, b.groups[g.id].orEmpty())
            // The candidates come from local friends filtered against the group's current members
            // on the board, so existing members are not offered again.
            InviteToGroupDialog(g.name, invitables, labels, groupBusy, groupError,
                { invitingTo = null }) { f ->
                groupBusy = true
                groupError = null
                scope.launch {
                    // `groupBusy` is set before launching, so the dialog shows as busy until the
                    // last callback clears it.
                    inviteFriendToGroup(context, g, f, b,
                        { invitingTo = null }, { groupError = it }) { groupBusy = false }
                }
            }
        }
    }

    leaving?.let { g ->
        FriendCodeDialog(
            "Para salir de ${g.name} necesitas una llave (puede ser de alguien del grupo).",
            { leaving = null },
        ) {
            leaving = null
            // The dialog closes before the coroutine runs. `leaveGroupAndRefresh` gets the tick
            // holder so it can trigger a fresh sync itself.
            scope.launch { leaveGroupAndRefresh(context, g, syncTickState) }
        }
    }

    toDelete?.let { friend ->
        FriendCodeDialog(
            "Para romper el pacto con ${friend.name} necesitas la llave de un amigo (puede ser la suya).",
            { toDelete = null },
        ) {
            toDelete = null
            // Runs only after `FriendCodeDialog` accepts a key; dismissing just clears `toDelete`.
            scope.launch { leaveAndDeleteFriend(context, friend, db) }
        }
    }

}

/**
 * Renders one friend's pact. A positive `waitMs` swaps the avatar for a filling ring and replaces
 * the key count with the hours left, tinted with the key colour. Breaking the pact and giving a
 * key are both left to the caller's callbacks.
 */
@Composable
internal fun FriendCard(friend: Friend, waitMs: Long, onGiveKey: () -> Unit, onBreak: () -> Unit) {
    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (waitMs > 0) {
                // El anillo se llena a lo largo de las 24 h de espera.
                UsageRing(1f - waitMs.toFloat() / FriendCodes.NEW_FRIEND_COOLDOWN_MS, Sb.Llave, size = Sizes.medal) {
                    // Inside the ring only the first character of the name is shown, in place of
                    // the avatar.
                    Text(friend.name.take(1), style = MaterialTheme.typography.titleMedium)
                }
            } else {
                Avatar(friend.name, Sizes.medal)
            }
            Spacer(Modifier.width(Space.m))
            Column(Modifier.weight(1f)) {
                Text(friend.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (friend.ios) "Con iPhone. Pacto desde el ${formatDay(friend.addedAt)}"
                    else "Pacto desde el ${formatDay(friend.addedAt)}",
                    color = Sb.TextoSuave,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Hours are rounded up by adding 3,599,999 before dividing by 3,600,000. A wait of
                // 1 ms shows 1 h, and 3,600,001 ms shows 2 h.
                Text(
                    if (waitMs > 0) "Su llave valdrá en ${(waitMs + 3_599_999) / 3_600_000} h"
                    else when (friend.keysGiven) {
                        // Zero and one get their own wording; any other count uses the plural
                        // form.
                        0 -> "Aún no te ha dado ninguna llave"
                        1 -> "Te ha dado 1 llave"
                        else -> "Te ha dado ${friend.keysGiven} llaves"
                    },
                    color = if (waitMs > 0) Sb.Llave else Sb.TextoSuave,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only invokes `onBreak`; confirming with a key is left to the caller.
            IconAction(Icons.Default.Close, "Romper el pacto con ${friend.name}", onBreak)
        }
        Spacer(Modifier.height(Space.m))
        // The label depends on the `ios` flag, but both labels call the same `onGiveKey`.
        PrimaryButton(
            if (friend.ios) "Ver su código de Tiempo de uso" else "Darle su llave",
            onGiveKey,
        )
    }
}

// Sin pactos todavía: qué es uno, antes del botón de sellarlo.
@Composable
private fun EmptyFriends() {
    SbCard {
        StepLine(
            "Aún no tienes pactos",
            body = "Sella uno con un amigo: cuando llegues al límite, su llave te abre la app, y la tuya a él.",
            icon = Icons.Default.Key,
        )
    }
}

/** Miembros de grupos que no son amigos, sin repetir. */
internal fun groupOnlyMembers(b: Together.Board): List<Together.Member> =
    b.groups.values.flatten().filter { it.friendId == null }.distinctBy { it.uid }

/** Amigos y miembros de grupos que tienen ficha en el tablero, con su nombre. */
private fun namedPeople(
    friends: List<Friend>,
    b: Together.Board,
): List<Pair<String, Together.Person>> =
    friends.mapNotNull { f -> b.friends[f.id]?.let { f.name to it } } +
        groupOnlyMembers(b).mapNotNull { m -> b.people[m.uid]?.let { m.name to it } }
