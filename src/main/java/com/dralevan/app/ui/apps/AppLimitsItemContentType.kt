package com.dralevan.app.ui.apps

// Default content type of the limit list items: none.
internal object AppLimitsItemContentType : Function1<Any?, Any?> {
    /**
     * Every item, null included, maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
