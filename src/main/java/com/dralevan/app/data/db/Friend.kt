package com.dralevan.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// A saved friend with the key material used for their codes.
// `generateKey` signs codes; `verifyKey` checks codes.
@Entity(tableName = "friends")
data class Friend(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val generateKey: ByteArray,
    val verifyKey: ByteArray,
    val addedAt: Long = System.currentTimeMillis(),
    // Number of codes handed out for this friend; incremented via countKey.
    val keysGiven: Int = 0,
    val pairedRemotely: Boolean = false,
    // Their peer id. Null = not yet known.
    val peerId: String? = null,
    val ios: Boolean = false,
    val screenTimeCode: String? = null,
) {
    // Key arrays compare by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Friend) return false
        return id == other.id &&
            name == other.name &&
            generateKey.contentEquals(other.generateKey) &&
            verifyKey.contentEquals(other.verifyKey) &&
            addedAt == other.addedAt &&
            keysGiven == other.keysGiven &&
            pairedRemotely == other.pairedRemotely &&
            peerId == other.peerId &&
            ios == other.ios &&
            screenTimeCode == other.screenTimeCode
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + generateKey.contentHashCode()
        result = 31 * result + verifyKey.contentHashCode()
        result = 31 * result + addedAt.hashCode()
        result = 31 * result + keysGiven
        result = 31 * result + pairedRemotely.hashCode()
        result = 31 * result + (peerId?.hashCode() ?: 0)
        result = 31 * result + ios.hashCode()
        result = 31 * result + (screenTimeCode?.hashCode() ?: 0)
        return result
    }
}
