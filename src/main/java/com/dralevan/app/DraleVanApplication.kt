/*
 * Starts the usage monitor service at process start if usage access and overlay permission are
 * both granted, or if TamperGuard is armed.
 */
package com.dralevan.app

import android.app.Application
import com.dralevan.app.services.UsageMonitorService
import com.dralevan.app.util.PermissionsHelper
import com.dralevan.app.util.TamperGuard
import com.dralevan.app.util.UsageStatsHelper

class DraleVanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Since && binds tighter than ||, an armed guard starts the service even without either
        // permission.
        if (UsageStatsHelper.hasUsageAccess(this) && PermissionsHelper.canDrawOverlays(this) ||
            TamperGuard.isArmed(this)
        ) {
            UsageMonitorService.start(this)
        }
    }
}
