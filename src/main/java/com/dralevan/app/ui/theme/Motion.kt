package com.dralevan.app.ui.theme

/** Motion tokens. */
object Motion {
    /** Screen transition duration, in milliseconds. */
    const val SCREEN_MS = 120
}
