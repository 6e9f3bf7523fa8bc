package com.dralevan.app.ui.friends

/** Identifies whose entry an action refers to: a direct friend or a member of a group. */
sealed class KeyFor {
    data class Friend(val friendId: Long) : KeyFor()
    /**
     * Group entries carry the group id alongside the member's install id.
     */
    data class GroupMember(
        val groupId: String,
        val installId: String,
        val name: String
    ) : KeyFor()
}
