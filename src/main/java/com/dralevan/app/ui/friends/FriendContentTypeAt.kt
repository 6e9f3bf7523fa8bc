package com.dralevan.app.ui.friends

/** Reads the content type of [items] at [index]. */
internal class FriendContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws when index falls outside items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
