package com.dralevan.app.data

import android.content.Context
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.crypto.PairingPayload
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend

/**
 * Emparejamiento entre dos móviles: cada uno comparte una invitación (con su
 * clave pública), acepta la del otro, deriva los secretos compartidos y guarda
 * al amigo.
 */
object Pairing {

    sealed class Result {
        data class Paired(val name: String, val reply: PairingPayload?) : Result()
        data class Failed(val message: String) : Result()
    }

    /** Genera una invitación nueva y la devuelve junto a su payload. */
    suspend fun newInvite(context: Context): Pair<PactKeys.Invite, PairingPayload> {
        val invite = PactKeys.newInvite(context)
        return invite to payloadFor(context, invite)
    }

    /**
     * A blank own name falls back to "Tu amigo". replyTo carries the other side's invite id so
     * they can match the answer.
     */
    private suspend fun payloadFor(
        context: Context,
        invite: PactKeys.Invite,
        replyTo: String? = null
    ) = PairingPayload(
        name = Prefs.getOwnName(context).ifBlank { "Tu amigo" },
        installId = Prefs.getInstallId(context),
        publicKey = invite.publicKey,
        bootTime = PactKeys.bootTime(),
        inviteId = invite.id,
        replyTo = replyTo
    )

    /**
     * Acepta la invitación ajena y sella el pacto. [screenInvite] es la invitación
     * que este móvil ya mostró; si falta y el payload no responde a una invitación
     * nuestra, se crea una nueva y se devuelve la respuesta que hay que mandar.
     * [remote] marca el pacto que se sella a distancia.
     */
    suspend fun accept(
        context: Context,
        payload: PairingPayload,
        remote: Boolean,
        screenInvite: PactKeys.Invite? = null
    ): Result {
        val db = AppDatabase.get(context)
        val ownId = Prefs.getInstallId(context)

        // Una invitación propia no es un amigo.
        if (payload.installId == ownId) {
            return Result.Failed("Esa invitación es tuya. El pacto tiene que ser con el móvil de otra persona.")
        }
        // Una invitación creada en este mismo móvil se detecta por su bootTime.
        if (PactKeys.sameDevice(payload.bootTime)) {
            return Result.Failed("Esa invitación se ha creado en este mismo móvil. El pacto tiene que ser con el móvil de otra persona.")
        }
        // Un solo pacto por persona.
        if (db.friendDao().getAll().any { it.peerId == payload.installId }) {
            return Result.Failed("Ya tienes un pacto con ${payload.name}.")
        }

        // Si el payload responde a una invitación nuestra, esa invitación tiene que
        // seguir pendiente; si no, se usa la mostrada o una nueva.
        val replyingTo = payload.replyTo?.let { PactKeys.pending(context, it) }
        // A reply to an expired or used invite fails instead of falling back to another invite,
        // whose key the sender never saw.
        if (payload.replyTo != null && replyingTo == null) {
            return Result.Failed("Esta respuesta es de una invitación que ya se usó o caducó (duran 7 días). Mándale una nueva.")
        }
        // Preference order: the answered invite, then the one on screen, and only then a brand-new
        // one.
        val invite = replyingTo ?: screenInvite ?: PactKeys.newInvite(context)

        // Si no se pueden derivar los secretos, la invitación está dañada.
        val (mySecret, theirSecret) = try {
            PactKeys.derive(ownId, invite.privateKey, invite.publicKey, payload.installId, payload.publicKey)
        } catch (e: Throwable) {
            return Result.Failed("Esa invitación está dañada. Pide que te la vuelvan a mandar.")
        }

        // Un amigo iPhone cuenta como pacto a distancia y recibe un código propio.
        val ios = payload.platform == "ios"
        val friend = Friend(
            name = payload.name,
            peerId = payload.installId,
            verifyKey = mySecret,
            generateKey = theirSecret,
            pairedRemotely = remote || replyingTo != null || ios,
            ios = ios,
            screenTimeCode = if (ios) IosCodes.newCode() else null
        )
        db.friendDao().insert(friend)
        Stats.count(context, Stats.Event.PACT_SEALED)
        // A reply goes out only for an invite created here, because the other phone has not seen
        // its key. That invite is then consumed, as is an answered one.
        return Result.Paired(
            name = payload.name,
            reply = if (replyingTo == null && screenInvite == null) payloadFor(context, invite, replyTo = payload.inviteId) else null
        ).also {
            // La invitación se consume si era una respuesta o si se manda respuesta.
            if (replyingTo != null || it.reply != null) PactKeys.consume(context, invite.id)
        }
    }
}
