package com.dralevan.app.data

import android.content.Context
import com.dralevan.app.data.crypto.GroupKeys
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.db.PactGroup

/**
 * Single source of truth para "¿alguna persona de confianza tiene el código ahora?". Un código
 * queda validado por cualquiera de estos caminos:
 *   - un amigo: su clave TOTP de verificación.
 *   - miembro de un grupo compartido: la clave TOTP del grupo derivada con el id de instalación.
 *
 * Protección anti-abuso: un código nuevo vale solo a partir de las 24 h desde que existe ese
 * vínculo, para que no haya una llave instantánea. EXCEPCIÓN: el primer amigo que el usuario añade,
 * si no fue por emparejado remoto. Los grupos también esperan 24 h desde su incorporación.
 */
object FriendCodes {

    /** Antigüedad mínima de un vínculo para que su código valga. */
    const val NEW_FRIEND_COOLDOWN_MS = 24L * 60 * 60 * 1000

    /**
     * ¿Es [f] un amigo que todavía puede sostener un código ahora mismo?
     * El primer amigo, si no se emparejó a distancia, queda exento de la espera (ver [NEW_FRIEND_COOLDOWN_MS]).
     */
    fun canUnlock(f: Friend, all: List<Friend>, now: Long = System.currentTimeMillis()): Boolean {
        // The oldest friend by addedAt counts as first (on a tie, the earliest in list order).
        // Removing that friend makes the next oldest the exempt one, unless it was paired
        // remotely.
        val isFirst = all.minByOrNull { it.addedAt }?.id == f.id
        // The boundary is inclusive: a friend added at t may unlock from t + 86,400,000 ms onward.
        return (isFirst && !f.pairedRemotely) || now - f.addedAt >= NEW_FRIEND_COOLDOWN_MS
    }

    /** Ms hasta que [f] pueda sostener un código; 0 si ya puede. */
    fun cooldownLeftMs(f: Friend, all: List<Friend>, now: Long = System.currentTimeMillis()): Long =
        if (canUnlock(f, all, now)) 0L else NEW_FRIEND_COOLDOWN_MS - (now - f.addedAt)

    /** ¿El grupo lleva ≥24h desde que me incorporé? */
    fun canUnlock(g: PactGroup, now: Long = System.currentTimeMillis()): Boolean =
        now - g.joinedAt >= NEW_FRIEND_COOLDOWN_MS

    /** Ms hasta que el grupo pueda hacer desbloqueos; 0 si ya puede. */
    fun cooldownLeftMs(g: PactGroup, now: Long = System.currentTimeMillis()): Long =
        (NEW_FRIEND_COOLDOWN_MS - (now - g.joinedAt)).coerceAtLeast(0L)

    sealed class Keyholder {
        data class OfFriend(val friend: Friend) : Keyholder()
        data class OfGroup(val group: PactGroup) : Keyholder()
    }

    /**
     * Devuelve a QUIÉN corresponde el código, sin consumirlo. `null` si no lo es de nadie.
     */
    suspend fun match(context: Context, code: String): Keyholder? {
        val db = AppDatabase.get(context)
        val friends = db.friendDao().getAll()
        // Friends are checked before groups and the first match wins. The full list is passed so
        // the first-friend exemption still applies.
        friends.firstOrNull { canUnlock(it, friends) && TOTPManager.verifyCode(it.verifyKey, code) }
            ?.let { return Keyholder.OfFriend(it) }
        val installId = Prefs.getInstallId(context)
        db.pactGroupDao().getAll().firstOrNull {
            // The group key comes from the shared secret plus this installation's id, so each
            // install verifies against its own derived key.
            canUnlock(it) && TOTPManager.verifyCode(GroupKeys.unlockKey(it.secret, installId), code)
        }?.let { return Keyholder.OfGroup(it) }
        return null
    }

    /**
     * Valida el código y, si es de alguien, cuenta el uso de su llave y lo devuelve.
     */
    suspend fun redeem(context: Context, code: String): Keyholder? {
        val db = AppDatabase.get(context)
        // match only identifies the holder. The key use is counted here, once per successful
        // redeem.
        val holder = match(context, code) ?: return null
        when (holder) {
            is Keyholder.OfFriend -> db.friendDao().countKey(holder.friend.id)
            is Keyholder.OfGroup -> db.pactGroupDao().countKey(holder.group.id)
        }
        return holder
    }

    /** Nombres de todos los que pueden sostener un código ahora mismo. */
    suspend fun keyholderNames(context: Context): List<String> {
        val db = AppDatabase.get(context)
        val friends = db.friendDao().getAll()
        // Friends are listed oldest first, with groups after them.
        return friends.sortedBy { it.addedAt }.filter { canUnlock(it, friends) }.map { it.name } +
            db.pactGroupDao().getAll().filter { canUnlock(it) }.map { "alguien del grupo ${it.name}" }
    }
}
