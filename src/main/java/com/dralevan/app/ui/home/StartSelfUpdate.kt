package com.dralevan.app.ui.home

import android.content.Context
import com.dralevan.app.data.SelfUpdate
import com.dralevan.app.data.Updates

/** Starts the self-update for the latest release. */
private suspend fun startSelfUpdate(context: Context, latest: Updates.Latest) {
    // Suspends until SelfUpdate.start returns for this release, exactly as update does.
    SelfUpdate.start(context, latest)
}
