package com.dralevan.app.ui.common

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Semántica vacía para clearAndSetSemantics del aro de cada día. */
internal val dayCircleSemantics: SemanticsPropertyReceiver.() -> Unit = {}
