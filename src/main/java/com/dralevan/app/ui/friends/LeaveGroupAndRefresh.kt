/*
 * Leaves the group, then bumps the refresh counter so its readers see a new value; if leaving
 * throws, the counter is not bumped.
 */
package com.dralevan.app.ui.friends

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.db.PactGroup

internal suspend fun leaveGroupAndRefresh(
    context: Context,
    group: PactGroup,
    refresh: MutableIntState,
) {
    Together.leaveGroup(context, group)
    refresh.intValue++ // refresca la lista
}
