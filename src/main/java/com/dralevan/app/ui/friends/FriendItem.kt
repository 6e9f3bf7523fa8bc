/*
 * Renders the friend at a given index of a mixed item list as a lazy-list card. The item there
 * must be a Friend, or the cast throws ClassCastException. Cooldown is computed against the whole
 * current friend list, and breaking a friend only stores it in toDelete.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.db.Friend

internal class FriendItem(
    private val items: List<Any>,
    private val friends: State<List<Friend>>,
    private val onOpenFriend: (Long) -> Unit,
    private val toDelete: MutableState<Friend?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index] as Friend
        FriendCard(
            friend = friend,
            waitMs = FriendCodes.cooldownLeftMs(friend, friends.value),
            onGiveKey = { onOpenFriend(friend.id) },
            onBreak = { toDelete.value = friend },
        )
    }
}
