package com.dralevan.app.ui.friends

import com.dralevan.app.data.cloud.Together

internal object IgnoreMember : (Together.Member) -> Unit {
    /**
     * Takes a member and does nothing, for where a member callback is required.
     */
    override fun invoke(member: Together.Member) {
        // No hace nada con el miembro.
    }
}
