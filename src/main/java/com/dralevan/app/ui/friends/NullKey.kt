/*
 * Item-to-key mapping that returns null for every item given.
 */
package com.dralevan.app.ui.friends

internal object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
