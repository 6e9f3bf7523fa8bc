package com.dralevan.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

/** The back arrow at the top of a screen. */
@Composable
fun BackButton(onClick: () -> Unit) {
    IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Volver", onClick)
}
