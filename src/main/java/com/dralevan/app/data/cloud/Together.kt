package com.dralevan.app.data.cloud

import android.content.Context
import android.content.SharedPreferences
import com.dralevan.app.data.History
import com.dralevan.app.data.Prefs
import com.dralevan.app.data.crypto.GroupKeys
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Challenge
import com.dralevan.app.data.db.DayRecord
import com.dralevan.app.data.db.Friend
import com.dralevan.app.data.db.PactGroup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compartir progreso "Juntos", OPCIONAL (apagado por defecto): sube al relay los
 * recuentos de uso por paquete y el reto activo, se une a los grupos de pacto
 * (uno por cada amigo 1:1 y los grupos propios) y publica en cada grupo un
 * perfil cifrado con la clave del grupo.
 */
object Together {

    /** Días de historial que se piden al relay en [board]. */
    const val BOARD_DAYS = 31

    private const val PREFS = "dralevan_together"
    private const val KEY_JOINED = "joined"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_PUSH = "last_push"

    /** Días de registros que se empujan en cada sincronización. */
    private const val PUSH_DAYS = 8

    /** Sin `force`, el celular solo vuelve a empujar números si pasaron 15
     *  minutos desde el último empujón. */
    private const val PUSH_EVERY_MS = 15 * 60 * 1000L

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context) = prefs(context).getBoolean(KEY_ENABLED, false)

    /** Solo prende el interruptor, sin sincronizar; [enable] además sincroniza. */
    fun turnOn(context: Context) = prefs(context).edit().putBoolean(KEY_ENABLED, true).apply()

    suspend fun enable(context: Context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, true).apply()
        // force skips the 15-minute wait and republishes the profile to every joined group.
        sync(context, force = true)
    }

    /** Borra los datos en el servidor (si hay sesión) y olvida la sesión y las
     *  preferencias locales. */
    suspend fun disable(context: Context) {
        // Server data is only deleted when there is a session. If that call throws, nothing local
        // is cleared.
        if (Cloud.hasSession(context)) Cloud.rpc(context, "delete_my_data")
        Cloud.forget(context)
        // Clears the switch, the joined set and the last-push time together.
        prefs(context).edit().clear().apply()
    }

    // ---- baldes de pacto ---------------------------------------------------
    // grupo = SHA-256("dralevan-group:" ‖ llave menor ‖ llave mayor)[0:16] con
    // formato de UUID v4; secreto de unión = SHA-256("dralevan-join:" ‖ …) en hex.
    fun groupOf(friend: Friend): Pair<String, String> {
        // Sorting both keys by their hex form gives the same order whichever field holds which
        // key, so the group id and join secret don't depend on that.
        val keys = listOf(friend.verifyKey, friend.generateKey)
            .sortedBy { k -> k.joinToString("") { "%02x".format(it) } }
        val first = keys[0]
        val second = keys[1]
        fun cat(o: String) = o.toByteArray() + first + second
        val h = MessageDigest.getInstance("SHA-256").digest(cat("dralevan-group:"))
        // Forces the version nibble to 4 so the id has the form of a version 4 UUID.
        h[6] = ((h[6].toInt() and 0x0F) or 0x40).toByte()
        // Forces the top two variant bits to 10, as RFC 4122 requires.
        h[8] = ((h[8].toInt() and 0x3F) or 0x80).toByte()
        // Only the first 16 bytes are kept: 32 hex characters, split 8-4-4-4-12.
        val hex = h.copyOf(16).joinToString("") { "%02x".format(it) }
        val group = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-" +
            "${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
        // A different prefix gives a digest unrelated to the group id. All 32 bytes are kept,
        // giving 64 hex characters.
        val join = MessageDigest.getInstance("SHA-256").digest(cat("dralevan-join:"))
            .joinToString("") { "%02x".format(it) }
        return group to join
    }

    /** Sincronización de fondo, frenada por [PUSH_EVERY_MS]. No hace nada con
     *  el interruptor apagado; los errores se tragan aquí. */
    suspend fun maybeSync(context: Context) {
        if (!isEnabled(context)) return
        // With no stored time the default 0 always passes the check, so the first background sync
        // runs.
        if (System.currentTimeMillis() - prefs(context).getLong(KEY_LAST_PUSH, 0L) < PUSH_EVERY_MS) return
        // Failures are swallowed here. Callers of sync itself get the exception.
        runCatching { sync(context, force = false) }
    }

    private val syncLock = Mutex()

    /** Se une a los grupos pendientes, publica perfiles y empuja uso y retos.
     *  Todo bajo [syncLock] para que dos sincronizaciones no se pisen. */
    suspend fun sync(context: Context, force: Boolean): Unit = syncLock.withLock {
        // Checked again inside the lock because the switch may have been turned off while waiting.
        if (!isEnabled(context)) return
        val p = prefs(context)
        // Checked again inside the lock, so a sync that waited behind another sees that one's
        // fresh timestamp and skips.
        if (!force && System.currentTimeMillis() - p.getLong(KEY_LAST_PUSH, 0L) < PUSH_EVERY_MS) return
        val db = AppDatabase.get(context)

        // Unirse a los grupos de pacto que faltan. Un 400 del relay se salta (se
        // reintenta en la próxima sincronización); otro error corta todo.
        val joined = p.getStringSet(KEY_JOINED, emptySet())!!.toMutableSet()
        // Grupos ya unidos antes de esta sincronización: sin `force` no se les
        // vuelve a publicar el perfil.
        val knownJoined = joined.toSet()
        val mine = buildList {
            db.friendDao().getAll().filter { !it.ios }.forEach { add(groupOf(it)) }
            db.pactGroupDao().getAll().forEach { add(it.id to GroupKeys.joinSecret(it.secret)) }
        }
        for ((g, js) in mine) {
            if (g in joined) continue
            try {
                Cloud.rpc(context, "join_group", JSONObject()
                    .put("p_group", g)
                    .put("p_secret", js))
            } catch (x: Cloud.CloudException) {
                // A 400 leaves the group out of the joined set, so the next sync tries it again.
                // Any other error aborts the whole sync before the push.
                if (x.code != 400) throw x
                continue
            }
            joined.add(g)
            // Saved after each successful join, so a later failure that aborts the loop keeps the
            // joins already made.
            p.edit().putStringSet(KEY_JOINED, joined.toSet()).apply()
        }

        // Perfil cifrado para los grupos recién unidos (o para todos con `force`).
        db.pactGroupDao().getAll().forEach { g ->
            if (g.id !in joined) return@forEach
            // Uses the snapshot taken before the join loop, so groups joined in this same run
            // still get their profile.
            if (!force && g.id in knownJoined) return@forEach
            setProfile(context, g)
        }

        val limits = db.appLimitDao().observeAll().first()
        val nameBy  = limits.associate { it.packageName to it.appName }
        // Uso por día y paquete de los últimos días, con el nombre de la app y la
        // línea base de cada paquete.
        val baselines = db.baselineDao().getAll().associate { it.packageName to it.avgDailyMs }
        val records = JSONArray().apply {
            // With PUSH_DAYS = 8 the cutoff is daysAgo(7); counting today, that covers 8 days.
            db.dayRecordDao().since(History.daysAgo(PUSH_DAYS - 1)).forEach { r ->
                put(JSONObject()
                    .put("day", r.day)
                    .put("package", r.packageName)
                    .put("app_name", nameBy[r.packageName] ?: r.packageName)
                    .put("used_ms", r.usedMs.coerceIn(0L, 24 * 60 * 60 * 1000L))
                    .put("limit_min", r.limitMinutes)
                    .put("unlocks", r.unlocks)
                    .put("baseline_ms", baselines[r.packageName] ?: JSONObject.NULL))
            }
        }
        val challenges = JSONArray().apply {
            // Only the latest challenge is sent, so the array holds zero or one entry.
            db.challengeDao().observeLatest().first()?.let { ch ->
                put(JSONObject()
                    .put("id", ch.id)
                    .put("package", ch.packageName)
                    .put("app_name", ch.appName)
                    .put("daily_minutes", ch.dailyMinutes)
                    .put("start_day", ch.startDay)
                    .put("days", ch.days))
            }
        }
        Cloud.rpc(context, "push_usage", JSONObject()
            .put("p_usage", records)
            .put("p_challenges", challenges))
        // Stamped only after push_usage succeeds. A failed push leaves the old time, so the next
        // maybeSync tries again.
        p.edit().putLong(KEY_LAST_PUSH, System.currentTimeMillis()).apply()
    }

    /** Publica en el grupo el perfil propio (nombre e id de instalación),
     *  cifrado con la clave del grupo. */
    private suspend fun setProfile(c: Context, g: PactGroup) {
        val prof = JSONObject()
            .put("n", Prefs.getOwnName(c).ifBlank { "Sin nombre" })
            .put("i", Prefs.getInstallId(c))
        Cloud.rpc(c, "set_profile", JSONObject()
            .put("p_group", g.id)
            .put("p_profile", GroupKeys.sealForGroup(g.secret, prof.toString())))
    }

    // ---- grupos (decisión propia) -------------------------------------------

    const val MAX_GROUP_NAME = 30
    private const val MAX_NAME = 40 // tope para nombres que vienen cifrados del servidor

    private fun markJoined(c: Context, g: String, on: Boolean) {
        val p = prefs(c)
        val s = p.getStringSet(KEY_JOINED, emptySet())!!
        // Builds a new set rather than editing the one returned by getStringSet.
        p.edit().putStringSet(KEY_JOINED, if (on) s + g else s - g).apply()
    }

    private suspend fun joinNow(c: Context, g: PactGroup) {
        Cloud.rpc(c, "join_group", JSONObject()
            .put("p_group", g.id)
            .put("p_secret", GroupKeys.joinSecret(g.secret)))
        markJoined(c, g.id, true)
        setProfile(c, g)
    }

    /** Crea un grupo: clave nueva al azar y uno mismo adentro, con el perfil
     *  propio ya publicado. Si la unión falla, el grupo local se borra. */
    suspend fun createGroup(context: Context, name: String): PactGroup {
        // The name is trimmed before being cut to MAX_GROUP_NAME characters.
        val g = PactGroup(UUID.randomUUID().toString(), name.trim().take(MAX_GROUP_NAME), GroupKeys.newSecret())
        val dao = AppDatabase.get(context).pactGroupDao()
        dao.insert(g)
        // Any failure, including in setProfile after the join, removes the group again.
        try { joinNow(context, g) } catch (e: Exception) { dao.delete(g.id); throw e }
        return g
    }

    /** Invita a un amigo al grupo mandando la invitación cifrada con el pacto
     *  1:1 (el relay solo ve la caja cifrada). */
    suspend fun invite(context: Context, g: PactGroup, friend: Friend, friendUid: String) {
        val payload = JSONObject()
            .put("g", g.id)
            .put("s", PactKeys.b64(g.secret))
            .put("n", g.name).toString()
        Cloud.rpc(context, "invite_to_group", JSONObject()
            .put("p_group", g.id)
            .put("p_to", friendUid)
            .put("p_box", GroupKeys.sealForFriend(friend, payload)))
    }

    /** Acepta una invitación: guarda el grupo y se une. Si el relay responde
     *  400, el grupo local se borra. */
    suspend fun accept(context: Context, inv: GroupInvite) {
        val g = PactGroup(inv.groupId, inv.name, inv.secret)
        val dao = AppDatabase.get(context).pactGroupDao()
        dao.insert(g)
        // Only a 400 drops the local group. On other errors it stays but is not in the joined set,
        // so sync retries the join later.
        try { joinNow(context, g) } catch (e: Cloud.CloudException) {
            if (e.code == 400) dao.delete(g.id)
            throw e
        }
    }

    /** Rechaza una invitación de grupo en el relay. */
    suspend fun decline(context: Context, inv: GroupInvite) {
        Cloud.rpc(context, "decline_invite", JSONObject().put("p_group", inv.groupId))
    }

    suspend fun leaveGroup(context: Context, g: PactGroup) {
        // Si falla el aviso al relay, el grupo se borra igual en local.
        if (isEnabled(context)) runCatching { Cloud.rpc(context, "leave_group", JSONObject().put("p_group", g.id)) }
        markJoined(context, g.id, false)
        AppDatabase.get(context).pactGroupDao().delete(g.id)
    }

    // ---- friend leaves a pact -------------------------------------------------
    suspend fun leave(context: Context, friend: Friend) {
        if (!isEnabled(context)) return
        val (g, _) = groupOf(friend)
        // Dropping the group from the joined set means a sync will join it again if this friend is
        // still stored.
        runCatching { Cloud.rpc(context, "leave_group", JSONObject().put("p_group", g)) }
        markJoined(context, g, false)
    }

    // ---- leer lo de todos ---------------------------------------------------------

    data class Person(
        val records: List<DayRecord>,
        val baselines: Map<String, Long>,
        val challenges: List<Challenge>,
    )

    /** Alguien visto desde un grupo. `friendId` cuando hay pacto directo,
     *  null cuando es nada más de grupo. */
    data class Member(val uid: String, val name: String, val installId: String?, val friendId: Long?)

    data class Board(
        val me: Person,
        val friends: Map<Long, Person>,
        val friendUids: Map<Long, String> = emptyMap(),
        val groups: Map<String, List<Member>> = emptyMap(),
        val people: Map<String, Person> = emptyMap(),
        val invites: List<GroupInvite> = emptyList(),
    )

    /** Invitación a un grupo, ya descifrada. */
    class GroupInvite(val groupId: String, val name: String, val secret: ByteArray, val from: Friend)

    private fun forEachObject(a: JSONArray, block: (JSONObject) -> Unit) {
        for (i in 0 until a.length()) block(a.getJSONObject(i))
    }

    /** Pulls my board + everything my friends share. */
    suspend fun board(context: Context): Board {
        val res = JSONObject(Cloud.rpc(context, "my_board", JSONObject().put("p_days", BOARD_DAYS)))
        // The caller's own uid, used to skip oneself in member lists.
        val me = res.getString("me")

        val usage = HashMap<String, MutableList<DayRecord>>()
        val baselines = HashMap<String, MutableMap<String, Long>>()
        forEachObject(res.getJSONArray("usage")) { o ->
            val u = o.getString("u")
            usage.getOrPut(u) { mutableListOf() }.add(
                DayRecord(o.getString("day"), o.getString("package"),
                    o.getLong("used_ms"), o.getInt("limit_min"), o.getInt("unlocks")))
            // A null baseline adds no map entry, so that package has no baseline for that person.
            if (!o.isNull("baseline_ms"))
                baselines.getOrPut(u) { mutableMapOf() }[o.getString("package")] = o.getLong("baseline_ms")
        }

        val challenges = HashMap<String, MutableList<Challenge>>()
        forEachObject(res.getJSONArray("challenges")) { o ->
            challenges.getOrPut(o.getString("u")) { mutableListOf() }.add(
                Challenge(o.getString("id"), o.getString("package"), o.getString("app_name"),
                    o.getInt("daily_minutes"), o.getString("start_day"), o.getInt("days")))
        }

        // Miembros por grupo: uid + perfil cifrado (o null si no hay).
        val gmembers = HashMap<String, MutableList<Pair<String, String?>>>()
        forEachObject(res.getJSONArray("members")) { o ->
            val prof = if (o.isNull("p")) null else o.getString("p")
            gmembers.getOrPut(o.getString("g")) { mutableListOf() }.add(o.getString("u") to prof)
        }
        val db = AppDatabase.get(context)
        val localFriends = db.friendDao().getAll()
        // Cada amigo es el otro miembro (distinto de mí) de su grupo de pacto.
        val friends = HashMap<Long, Person>()
        val friendUids = HashMap<Long, String>()
        for (f in localFriends) {
            // The friend is the first member of the pact group other than me. With no such member
            // the friend is left out of the board.
            val uid = gmembers[groupOf(f).first]?.firstOrNull { it.first != me }?.first ?: continue
            friends[f.id] = boardPerson(usage, baselines, challenges, uid)
            friendUids[f.id] = uid
        }
        val uidToFriend = localFriends.filter { friendUids.containsKey(it.id) }
            .associateBy { friendUids.getValue(it.id) }
        val pactGroups = db.pactGroupDao().getAll()
        val groupMembers = pactGroups.associateTo(HashMap<String, List<Member>>()) { g ->
            g.id to (gmembers[g.id] ?: emptyList()).filter { it.first != me }.map { (uid, prof) ->
                val o = prof?.let { sc -> GroupKeys.openFromGroup(g.secret, sc) }
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                // nombre del pacto directo > nombre del perfil cifrado > "Alguien"
                val named = (uidToFriend[uid]?.name
                    ?: o?.optString("n")?.trim()?.take(MAX_NAME)?.takeIf { it.isNotBlank() } ?: "Alguien")
                // A blank install id is stored as null.
                Member(uid, named, o?.optString("i")?.takeIf { it.isNotBlank() }, uidToFriend[uid]?.id)
            }
        }
        // Uso por uid para amigos y miembros de grupo.
        val groupPeople = groupMembers.values.flatten()
        // A set, so a uid that is both a friend and a group member gets one entry.
        val peopleUids = (friendUids.values + groupPeople.map { it.uid }).toSet()
        val people = peopleUids.associateWith { boardPerson(usage, baselines, challenges, it) }
        // Invitaciones de grupo pendientes: la caja se abre con el pacto 1:1 de
        // quien la mandó.
        val pending = mutableListOf<GroupInvite>()
        res.optJSONArray("invites")?.let { invs ->
            forEachObject(invs) { o ->
                val from = uidToFriend[o.getString("from")] ?: return@forEachObject
                val plain = GroupKeys.openFromFriend(from, o.getString("box"))
                    ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return@forEachObject
                // la caja debe nombrar el mismo grupo que se anunció
                if (plain.optString("g") != o.getString("g")) return@forEachObject
                // A bad base64 secret drops the invite instead of failing the whole board.
                val sec = runCatching { PactKeys.unb64(plain.getString("s")) }
                    .getOrNull() ?: return@forEachObject
                pending.add(GroupInvite(o.getString("g"),
                    plain.optString("n").trim().take(MAX_GROUP_NAME).ifBlank { "Grupo" },
                    sec, from))
            }
        }
        return Board(boardPerson(usage, baselines, challenges, me),
            friends, friendUids,
            groupMembers, people, pending)
    }

    private fun boardPerson(
        usage: Map<String, List<DayRecord>>,
        baselines: Map<String, Map<String, Long>>,
        challenges: Map<String, List<Challenge>>,
        uid: String,
    ) = Person(usage[uid].orEmpty(), baselines[uid].orEmpty(), challenges[uid].orEmpty())
}

/*
 * Sums usedMs over records dated at or after History.daysAgo(6), and reports whether a person has
 * any records.
 */
fun Together.Person.weekUsedMs(): Long {
    val cutoff = History.daysAgo(6)
    return records.filter { it.day >= cutoff }.sumOf { it.usedMs }
}

val Together.Person.hasData: Boolean
    get() = records.isNotEmpty()
