/*
 * Click action that writes its friend into the shared toDelete state, replacing any earlier one.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState

import com.dralevan.app.data.db.Friend

internal class SetToDelete(private val friend: Friend, private val toDelete: MutableState<Friend?>) : () -> Unit {
    override fun invoke() {
        toDelete.value = friend
    }
}
