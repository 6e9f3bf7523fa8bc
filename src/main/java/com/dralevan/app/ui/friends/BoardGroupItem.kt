/*
 * Renders one pact group from the Together board as a lazy-list item and routes card actions into
 * shared screen state. Members are looked up in the board by group id, and a group missing there
 * shows no members. A member with a friend id opens that friend; any other member is opened
 * through the group id.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.db.PactGroup

/** One pact-group card on the Together board, with its members. */
internal class BoardGroupItem(
    private val group: PactGroup,
    private val board: Together.Board,
    private val onOpenFriend: (Long) -> Unit,
    private val onOpenMember: (String, Together.Member) -> Unit,
    private val actionError: MutableState<String?>,
    private val invitingTo: MutableState<PactGroup?>,
    private val leavingGroup: MutableState<PactGroup?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Invite clears actionError before setting invitingTo to this group.
        GroupCard(
            group = group,
            members = board.groups[group.id] ?: emptyList(),
            waitMs = FriendCodes.cooldownLeftMs(group),
            canInvite = true,
            onGiveKey = { m ->
                val friendId = m.friendId
                if (friendId != null) onOpenFriend(friendId) else onOpenMember(group.id, m)
            },
            onInvite = { actionError.value = null; invitingTo.value = group },
            onLeave = { leavingGroup.value = group },
        )
    }
}
