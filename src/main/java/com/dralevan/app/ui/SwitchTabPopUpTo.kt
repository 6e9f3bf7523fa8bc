/*
 * Saves the popped destinations' state so a later tab switch can restore it.
 */
package com.dralevan.app.ui

import androidx.navigation.PopUpToBuilder

object SwitchTabPopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        with(builder) {
            saveState = true
        }
    }
}
