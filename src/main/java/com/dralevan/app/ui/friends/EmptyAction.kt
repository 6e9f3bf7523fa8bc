/*
 * A no-op callback object for any slot that needs a () -> Unit.
 */
package com.dralevan.app.ui.friends

internal object EmptyAction : () -> Unit {
    override fun invoke() {
        // Sin acción.
    }
}
