/*
 * Leaves the shared pact for this friend, then deletes the local row; if leaving throws, the row
 * is kept.
 */
package com.dralevan.app.ui.friends

import android.content.Context

import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend

internal suspend fun leaveAndDeleteFriend(
    context: Context,
    friend: Friend,
    db: AppDatabase,
) {
    Together.leave(context, friend)
    db.friendDao().delete(friend)
}
