/*
 * Turns a row index into its key by passing items[index] to key.
 */
package com.dralevan.app.ui.apps

internal class ItemKeyAtAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
