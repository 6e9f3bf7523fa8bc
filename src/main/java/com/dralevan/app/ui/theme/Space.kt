package com.dralevan.app.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing scale. App-wide content margin = `xl` (24dp). */
object Space {
    /**
     * Every step is a multiple of 4dp.
     */
    val xxs = 4.dp
    val xs = 8.dp
    val s = 12.dp
    val m = 16.dp
    val l = 20.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 40.dp
    val huge = 56.dp
    val hero = 72.dp

    val screen = xl   // app-wide content margin
}
