/*
 * Returns the content type of the row at index; contentType may yield null.
 */
package com.dralevan.app.ui.apps

internal class ItemTypeAtLast(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
