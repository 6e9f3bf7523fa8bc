package com.dralevan.app.data

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.dralevan.app.services.StrictAdminReceiver

/**
 * Modo estricto: usa Administrador del dispositivo para que para DESINSTALAR
 * la app haya que primero quitarle ese permiso.
 *
 * Es OPCIONAL: no se activa nada por defecto.
 */
object StrictMode {

    private const val PREFS = "screenpact_strict"
    private const val KEY_WANTED = "wanted"

    /**
     * The same component is used for the add intent, the active check and the removal, so all
     * three refer to one admin.
     */
    private fun admin(context: Context) = ComponentName(context, StrictAdminReceiver::class.java)
    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** ¿Está el administrador activado del todo? */
    fun isActive(context: Context): Boolean = dpm(context).isAdminActive(admin(context))

    /** ¿Lo eligió el usuario (aunque siga pendiente de activar)? */
    fun isWanted(context: Context): Boolean = prefs(context).getBoolean(KEY_WANTED, false)

    /**
     * Intent para mostrar la pantalla del sistema con la que el usuario lo activa.
     * Se marca el deseo antes de lanzarlo; si de verdad se activó lo dice isActive().
     */
    fun enableIntent(context: Context): Intent {
        // Stored before the system screen opens, so it stays true even if the user cancels there;
        // only isActive() reflects the real state.
        prefs(context).edit().putBoolean(KEY_WANTED, true).apply()
        return Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(context))
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Con el modo estricto, para desinstalar DraleVan primero hay que quitarlo, " +
                    "y quitarlo pide la llave de un amigo. No da ningún otro permiso sobre tu móvil."
            )
    }

    /**
     * Quita el deseo y retira el administrador del dispositivo; los fallos al
     * retirarlo se ignoran.
     */
    fun disable(context: Context) {
        prefs(context).edit().putBoolean(KEY_WANTED, false).apply()
        // The wanted flag is already cleared above, so it stays false even when the removal
        // throws.
        runCatching { dpm(context).removeActiveAdmin(admin(context)) }
    }
}
