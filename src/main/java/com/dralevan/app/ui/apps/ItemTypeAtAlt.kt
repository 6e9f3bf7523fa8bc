/*
 * Looks up the item at index and returns its contentType, possibly null.
 */
package com.dralevan.app.ui.apps

internal class ItemTypeAtAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
