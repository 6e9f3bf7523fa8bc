package com.dralevan.app.ui.home

import android.content.Context
import com.dralevan.app.data.SelfUpdate
import com.dralevan.app.data.Updates

/** Starts the self-update for the latest release. */
private suspend fun update(context: Context, latest: Updates.Latest) {
    // Must run from a coroutine, since SelfUpdate.start is called here as a suspend function.
    SelfUpdate.start(context, latest)
}
