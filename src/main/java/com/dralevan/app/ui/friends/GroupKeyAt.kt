package com.dralevan.app.ui.friends

/** Reads the key of [items] at [index]. */
internal class GroupKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws when index falls outside items; the key may be null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
