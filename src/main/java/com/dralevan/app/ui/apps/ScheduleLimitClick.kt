/*
 * Click handler for scheduling a limit. Pro users get it, and other users are sent to the Pro
 * screen.
 */
package com.dralevan.app.ui.apps

import androidx.compose.runtime.MutableState

import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.ui.pro.ProFeature

private class ScheduleLimitClick(
    private val isPro: Boolean,
    private val l: AppLimit,
    private val onOpenPro: (ProFeature) -> Unit,
    private val scheduling: MutableState<AppLimit?>
) : () -> Unit {
    override fun invoke() {
        // isPro is fixed when the handler is built. A handler built before an upgrade still calls
        // onOpenPro with ProFeature.SCHEDULE.
        if (isPro) scheduling.value = l else onOpenPro(ProFeature.SCHEDULE)
    }
}
