package com.dralevan.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Permission checks and the system screens where the user grants each one. */
object PermissionsHelper {

    /** A maker's own switch that stops it from killing background apps. */
    data class BackgroundSetting(val title: String, val help: String, val component: ComponentName)

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun isBatteryUnrestricted(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    /** Android 13+ greys out these settings for apps installed outside a store. */
    val mayHaveRestrictedSettings: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /** The maker's background setting on this phone, or null when it has none known. */
    val backgroundSetting: BackgroundSetting?
        get() = when (Build.MANUFACTURER.lowercase()) {
            "xiaomi", "redmi", "poco" -> BackgroundSetting(
                "Inicio automático", "Busca DraleVan en la lista y activa su interruptor.",
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            )
            "huawei", "honor" -> BackgroundSetting(
                "Inicio de apps", "Busca DraleVan, quita \"Gestionar automáticamente\" y deja todo activado.",
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            )
            "oppo", "realme", "oneplus" -> BackgroundSetting(
                "Inicio automático", "Busca DraleVan en la lista y permite que se inicie solo.",
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            )
            "vivo" -> BackgroundSetting(
                "Segundo plano", "Busca DraleVan y permite su uso alto en segundo plano.",
                ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            )
            else -> null
        }

    private fun packageUri(context: Context) = Uri.parse("package:${context.packageName}")

    /** Starts the first intent that some activity handles. */
    private fun open(context: Context, vararg intents: Intent) {
        for (intent in intents) {
            val started = runCatching {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            if (started) return
        }
    }

    /** Straight to this app's switch where the system allows it, else the list. */
    fun openUsageAccessSettings(context: Context) = open(
        context,
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, packageUri(context)),
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
    )

    fun openOverlaySettings(context: Context) = open(
        context,
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context)),
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
    )

    fun openBatteryOptimizationSettings(context: Context) = open(
        context,
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
    )

    fun openAppDetails(context: Context) =
        open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))

    /** The maker's screen; if it moved in this version, the app's own details instead. */
    fun openBackgroundSetting(context: Context) {
        val setting = backgroundSetting ?: return openAppDetails(context)
        open(
            context,
            Intent().setComponent(setting.component),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)),
        )
    }
}
