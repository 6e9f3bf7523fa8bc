/*
 * Shows the no-challenge card, whose create action only sets the shared creating flag to true.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@androidx.compose.runtime.Composable
fun LazyItemScope.NoChallengeItem(creating: MutableState<Boolean>) {
    val onCreate = remember { { creating.value = true } }
    NoChallengeCard(onCreate = onCreate)
}
