package com.dralevan.app.ui.apps

// Default content type of the limit list items: none.
internal object AppLimitsItemContentType : (Any?) -> Any? {
    /**
     * Every item, null included, maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
