package com.dralevan.app

/**
 * The one brand string for the Android app.
 */
object Brand {
    /** Singular, formal product name: the brand. */
    const val NAME = "DraleVan"

    /** Custom URL scheme. */
    const val SCHEME = "dralevan"

    /** App-link / web path segment. */
    const val WEB_PATH = "/dralevan"

    // MARK: - Legacy (backwards compatibility)
    //
    // The scheme used to be called "screenpact". Every consumer accepts
    // both forms.

    /** Pre-rebrand scheme, still accepted for license links. */
    const val OLD_SCHEME = "screenpact"

    /** Pre-rebrand web path. */
    const val OLD_WEB_PATH = "/screenpact"

    /** Whether [scheme] is one of our schemes, old or new. */
    fun isAppScheme(scheme: String?): Boolean =
        scheme == SCHEME || scheme == OLD_SCHEME
}
