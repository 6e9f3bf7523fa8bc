/*
 * Renders a screen heading in the theme's headlineLarge style, with no padding of its own.
 */
package com.dralevan.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A screen's title. */
@Composable
fun ScreenTitle(text: String) {
    Text(text, style = MaterialTheme.typography.headlineLarge)
}
