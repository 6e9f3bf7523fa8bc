package com.dralevan.app.ui.home

import android.content.Context
import com.dralevan.app.data.SelfUpdate

/** Opens the install permission setting for the given context. */
private class OpenInstallPermission(
    private val context: Context,
) : () -> Unit {
    /**
     * Captures the context so the setting can be opened from a no-argument callback.
     */
    override fun invoke() = SelfUpdate.openInstallPermission(context)
}
