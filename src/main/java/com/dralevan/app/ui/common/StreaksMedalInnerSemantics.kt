package com.dralevan.app.ui.common

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Semántica vacía para clearAndSetSemantics dentro de la medalla. */
internal val medalInnerSemantics: SemanticsPropertyReceiver.() -> Unit = {}
