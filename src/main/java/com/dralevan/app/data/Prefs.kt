package com.dralevan.app.data

import android.content.Context
import java.util.UUID

/** Datos propios de esta instalación: su id, el nombre del usuario y si ya hizo la introducción. */
object Prefs {

    private const val PREFS = "dralevan_prefs"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_NAME = "own_name"
    private const val KEY_SETUP_DONE = "setup_done"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Id aleatorio de esta instalación; se crea la primera vez y se conserva. */
    @Synchronized
    fun getInstallId(context: Context): String =
        prefs(context).getString(KEY_INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also { prefs(context).edit().putString(KEY_INSTALL_ID, it).apply() }

    fun getOwnName(context: Context): String = prefs(context).getString(KEY_NAME, "").orEmpty()

    fun setOwnName(context: Context, name: String) = prefs(context).edit().putString(KEY_NAME, name).apply()

    fun isSetupDone(context: Context): Boolean = prefs(context).getBoolean(KEY_SETUP_DONE, false)

    fun setSetupDone(context: Context) = prefs(context).edit().putBoolean(KEY_SETUP_DONE, true).apply()
}
