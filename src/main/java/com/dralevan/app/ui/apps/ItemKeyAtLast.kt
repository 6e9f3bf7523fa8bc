/*
 * Returns the key that key gives for the item at index.
 */
package com.dralevan.app.ui.apps

internal class ItemKeyAtLast(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
