/*
 * Renders the pact group at a given index of a mixed item list as a lazy-list card. The item there
 * must be a PactGroup, or the cast throws. Invite and give-key do nothing here; leaving only
 * stores the group in leavingGroup.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.db.PactGroup

/** Groups without board data: shown with no member list. */
internal class GroupItem(
    private val items: List<Any>,
    private val leavingGroup: MutableState<PactGroup?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index] as PactGroup
        GroupCard(
            group = group,
            members = emptyList(),
            waitMs = FriendCodes.cooldownLeftMs(group),
            canInvite = false,
            onGiveKey = {},
            onInvite = {},
            onLeave = { leavingGroup.value = group },
        )
    }
}
