package com.dralevan.app.ui.common

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Semántica vacía para clearAndSetSemantics de la medalla. */
internal val medalSemantics: SemanticsPropertyReceiver.() -> Unit = {}
