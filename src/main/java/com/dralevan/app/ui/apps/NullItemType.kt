package com.dralevan.app.ui.apps

// Tipo de contenido por defecto de las filas: null.
internal object NullItemType : (Any?) -> Nothing? { override fun invoke(p: Any?): Nothing? = null }
