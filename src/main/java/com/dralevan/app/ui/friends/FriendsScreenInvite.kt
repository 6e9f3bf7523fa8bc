/*
 * Shows the invite picker while invitingTo holds a group, and setting it back to null hides it.
 * The candidate list is rebuilt from friends, the board and the group's board entry on each
 * recomposition. Tapping a candidate sets the shared busy flag, clears actionError and launches
 * inviteFriendToGroup. That call closes the picker on success, stores a message on failure and
 * always clears busy.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dralevan.app.R
import com.dralevan.app.data.cloud.Cloud
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.db.PactGroup
import com.dralevan.app.ui.theme.Space
import kotlinx.coroutines.launch

@Composable
internal fun InviteDialog(
    context: Context,
    invitingTo: MutableState<PactGroup?>,
    friends: List<Friend>,
    board: Together.Board,
    actionError: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    val scope = rememberCoroutineScope()
    // The group is read once into a local, so the lambdas below capture a stable non-null value.
    val group = invitingTo.value
    group?.let { currentGroup ->
        val candidates = inviteCandidates(friends, board, board.groups[currentGroup.id].orEmpty()).first
        AlertDialog(
            onDismissRequest = { invitingTo.value = null },
            title = { Text(stringResource(R.string.together_invite_title)) },
            text = {
                Column {
                    // With no candidates, a single notice replaces the list.
                    if (candidates.isEmpty()) {
                        Text(stringResource(R.string.together_invite_nobody), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        candidates.forEach { friend ->
                            Text(
                                friend.name,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.fillMaxWidth().clickable(
                                    enabled = !busy.value
                                ) {
                                    busy.value = true
                                    actionError.value = null
                                    scope.launch {
                                        inviteFriendToGroup(context, currentGroup, friend, board,
                                            { invitingTo.value = null }, { actionError.value = it }) { busy.value = false }
                                    }
                                }.padding(vertical = Space.s)
                            )
                        }
                    }
                    // The error stays inside the open dialog, so the user can try another friend.
                    actionError.value?.let { message ->
                        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { invitingTo.value = null }) { Text(stringResource(R.string.close)) } },
            dismissButton = {}
        )
    }
}

/** Sends [friend] the invite to [group]; on success closes the picker, else reports why. */
internal suspend fun inviteFriendToGroup(
    context: Context,
    group: PactGroup,
    friend: Friend,
    board: Together.Board,
    onClose: () -> Unit,
    onError: (String) -> Unit,
    onDone: () -> Unit,
) {
    val result = runCatching {
        // getValue throws when the board has no uid for this friend. Inside runCatching that
        // becomes a failure and is reported with the generic message.
        val uid = board.friendUids.getValue(friend.id)
        Together.invite(context, group, friend, uid)
    }
    result.onSuccess { onClose() }.onFailure { err ->
        val cloud = err as? Cloud.CloudException
        // Only code 400 selects the group-full text, and every other failure gets the connection
        // message.
        onError(if (cloud?.code == 400) "El grupo ya está lleno." else "No se ha podido conectar. Vuelve a probar.")
    }
    // onDone runs after either outcome, so busy is cleared.
    onDone()
}
