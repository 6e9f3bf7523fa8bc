package com.dralevan.app.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** How a day circle looks: an optional fill and border, an optional icon and its tint. */
data class TokenLook(
    val background: Color?,
    val border: Color?,
    val icon: ImageVector?,
    val tint: Color,
)
