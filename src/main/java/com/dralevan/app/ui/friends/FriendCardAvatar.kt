/*
 * Wraps one friend as a composable slot that draws the shared Avatar from the friend's name, at
 * the large app-icon size.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.Composable

import com.dralevan.app.data.db.Friend
import com.dralevan.app.ui.components.Avatar
import com.dralevan.app.ui.theme.Sizes

internal class FriendCardAvatar(private val friend: Friend) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Avatar(name = friend.name, size = Sizes.appIconLarge)
    }
}
