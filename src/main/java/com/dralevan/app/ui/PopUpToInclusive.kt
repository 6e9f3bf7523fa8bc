package com.dralevan.app.ui

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : Function1<PopUpToBuilder, Unit> {
    override fun invoke(it: PopUpToBuilder) {
        // Inclusive also removes the popUpTo target itself, not only the entries above it.
        it.inclusive = true
    }
}
