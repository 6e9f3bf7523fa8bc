package com.dralevan.app.util

/** An app worth limiting: its daily average use and the limit offered for it. */
data class Suggestion(val app: InstalledApp, val averageMs: Long, val suggestedMinutes: Int)
