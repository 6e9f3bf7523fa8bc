/*
 * Maps a Friend to its Long id, for use as a key.
 */
package com.dralevan.app.ui.friends

import com.dralevan.app.data.db.Friend

internal object FriendKey : (Friend) -> Long {
    override fun invoke(friend: Friend): Long = friend.id
}
