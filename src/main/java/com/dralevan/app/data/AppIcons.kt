package com.dralevan.app.data

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.dralevan.app.R

/** Cambio del icono con el que aparece la app. */
object AppIcons {

    data class Icon(val alias: String, val name: String, val foreground: Int)

    val all = listOf(
        Icon("LauncherAmarillo", "Amarillo", R.drawable.ic_launcher_foreground),
        Icon("LauncherNoche", "Noche", R.drawable.ic_launcher_noche_foreground),
        Icon("LauncherMenta", "Menta", R.drawable.ic_launcher_foreground),
    )

    private const val PREFS = "screenpact_icons"
    private const val KEY_PENDING = "pending"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** El icono elegido: el cambio pendiente si lo hay; si no, el actual. */
    fun chosen(context: Context): String = prefs(context).getString(KEY_PENDING, null)
        ?: current(context)

    /** Guarda el cambio pendiente y NO cambia el icono ahora; el cambio se
     *  aplica con [applyPending]. Volver al icono actual cancela el cambio. */
    fun choose(context: Context, alias: String) {
        if (alias == current(context)) prefs(context).edit().remove(KEY_PENDING).apply()
        else prefs(context).edit().putString(KEY_PENDING, alias).apply()
    }

    /** Aplica el cambio pendiente, si lo hay. */
    fun applyPending(context: Context) {
        val pending = prefs(context).getString(KEY_PENDING, null) ?: return
        // The pending value is removed before the switch, so it is applied at most once even if
        // the switch throws.
        prefs(context).edit().remove(KEY_PENDING).apply()
        set(context, pending)
    }

    /**
     * The alias is appended to the package name to form the component class name.
     */
    private fun component(context: Context, alias: String) =
        ComponentName(context, "com.dralevan.app.$alias")

    /** Icono activo actual: el primer alias habilitado, o el primero de la
     *  lista si sigue en su estado por defecto. */
    fun current(context: Context): String {
        val pm = context.packageManager
        all.firstOrNull {
            when (pm.getComponentEnabledSetting(component(context, it.alias))) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                // An alias still in its default state counts as active only if it is the first
                // entry, so the first icon stays current until another is applied.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> it.alias == all.first().alias
                else -> false
            }
        }?.let { return it.alias }
        // If no alias counts as active, the first icon is reported.
        return all.first().alias
    }

    /**
     * The new alias is enabled before the others are disabled, so at no step are all aliases
     * disabled at once.
     */
    private fun set(context: Context, alias: String) {
        val pm = context.packageManager
        pm.setComponentEnabledSetting(
            component(context, alias),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        all.filter { it.alias != alias }.forEach {
            pm.setComponentEnabledSetting(
                component(context, it.alias),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
