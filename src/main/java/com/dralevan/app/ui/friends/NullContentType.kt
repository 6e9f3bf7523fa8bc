/*
 * Item-to-content-type mapping that yields null for any item.
 */
package com.dralevan.app.ui.friends

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
