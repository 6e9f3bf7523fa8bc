/*
 * Makes a popUpTo inclusive, so its target route is popped too.
 */
package com.dralevan.app.ui

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
