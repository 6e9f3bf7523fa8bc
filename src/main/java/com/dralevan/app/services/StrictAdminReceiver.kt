package com.dralevan.app.services

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.dralevan.app.data.StrictMode
import com.dralevan.app.util.TamperGuard

/** Device admin of strict mode (see [StrictMode]). */
class StrictAdminReceiver : DeviceAdminReceiver() {
    /**
     * StrictMode.disable clears the wish before removing the admin, so a removal while it is still
     * wanted came from Android's settings.
     */
    override fun onDisabled(context: Context, intent: Intent) {
        if (StrictMode.isWanted(context)) TamperGuard.flag(context, TamperGuard.REASON_STRICT_OFF)
    }
}
