package com.dralevan.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry of the bottom bar. */
data class Tab(val route: String, val label: String, val icon: ImageVector)
