/*
 * Turns a row index into its content type, which may be null.
 */
package com.dralevan.app.ui.apps

internal class ItemTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
