package com.dralevan.app.util

/** An app the user can open from the launcher. */
data class InstalledApp(val packageName: String, val label: String)
