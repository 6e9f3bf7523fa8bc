/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.dralevan.app.ui.apps

internal object NullItemTypeAlt : (Any?) -> Nothing? { override fun invoke(p: Any?): Nothing? = null }
