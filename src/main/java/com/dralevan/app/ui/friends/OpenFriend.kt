/*
 * Click action that passes this friend's id to the open-friend callback.
 */
package com.dralevan.app.ui.friends

import com.dralevan.app.data.db.Friend

internal class OpenFriend(private val onOpenFriend: (friendId: Long) -> Unit, private val friend: Friend) : () -> Unit {
    override fun invoke() {
        onOpenFriend(friend.id)
    }
}
