package com.dralevan.app.ui.common

/** Qué tiene ya concedido. Se relee todo el rato por si el usuario vuelve de Ajustes. */
data class PermissionState(
    /** Imprescindible: acceso a datos de uso. */
    val usage: Boolean,
    /** Imprescindible: sin dibujar encima, la pantalla de bloqueo no se ve. */
    val overlay: Boolean,
    /** No imprescindible: sin límite de batería. */
    val battery: Boolean,
) {
    /**
     * Battery is left out, so it never blocks the required check.
     */
    val requiredOk: Boolean get() = usage && overlay
}
