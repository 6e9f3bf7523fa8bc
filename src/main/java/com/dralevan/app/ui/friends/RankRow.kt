package com.dralevan.app.ui.friends

/** One row of a group ranking; usedMs may be null. */
data class RankRow(
    val name: String,
    val isMe: Boolean,
    val usedMs: Long?,
    val wonMs: Long
)
