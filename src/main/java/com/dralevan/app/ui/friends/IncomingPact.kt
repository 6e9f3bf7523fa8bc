package com.dralevan.app.ui.friends

import android.content.Intent
import com.dralevan.app.Brand
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the last incoming pairing / pact link (the full URI) until the app consumes it.
 * Accepted: the app scheme with host "pair", or https links whose path starts with
 * "/dralevan/pacto" or "/screenpact/pacto".
 */
object IncomingPact {
    /** Full URI of the pending link, or null when there is none. */
    val text = MutableStateFlow<String?>(null)

    /**
     * Does nothing for a null intent or one without data.
     */
    fun from(intent: Intent?) {
        val data = intent?.data ?: return
        val path = data.path.orEmpty()
        // A null path counts as empty, so an https link needs one of the two path prefixes to
        // match.
        val ours = (Brand.isAppScheme(data.scheme) && data.host == "pair") ||
            (data.scheme == "https" && (path.startsWith("/dralevan/pacto") || path.startsWith("/screenpact/pacto")))
        // A non-matching link leaves any pending link in place.
        if (ours) text.value = data.toString()
    }
}
