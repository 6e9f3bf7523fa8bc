package com.dralevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// A temporary unlock for a package, valid until expiresAt.
@Entity(tableName = "unlock_grants")
data class UnlockGrant(
    @PrimaryKey val packageName: String,
    val expiresAt: Long,
)
