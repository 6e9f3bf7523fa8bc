package com.dralevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// A group pact identified by `id`, holding its shared `secret`.
@Entity(tableName = "pact_groups")
data class PactGroup(
    @PrimaryKey val id: String,
    val name: String,
    val secret: ByteArray,
    val joinedAt: Long = System.currentTimeMillis(),
    // Number of codes this device has handed out for this pact; incremented
    // via countKey.
    val keysGiven: Int = 0,
) {
    // The secret compares by content; the hash uses the id only.
    override fun equals(other: Any?): Boolean =
        other is PactGroup &&
            id == other.id &&
            name == other.name &&
            secret.contentEquals(other.secret) &&
            joinedAt == other.joinedAt &&
            keysGiven == other.keysGiven

    override fun hashCode(): Int = id.hashCode()
}
