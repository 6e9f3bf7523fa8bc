/*
 * Click action that writes its group into the shared leavingGroup state, for the caller to act on.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState

import com.dralevan.app.data.db.PactGroup

internal class SetLeavingGroup(private val group: PactGroup, private val leavingGroup: MutableState<PactGroup?>) : () -> Unit {
    override fun invoke() {
        leavingGroup.value = group
    }
}
