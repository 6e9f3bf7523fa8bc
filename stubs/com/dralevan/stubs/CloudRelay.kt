// Stand-in for the cloud relay (cloud.example) that Cloud and Together call: anonymous sign-up and
// token refresh under /auth/v1, and the RPCs under /rest/v1/rpc, with every install's state (users,
// tokens, groups and their sealed profiles, usage, challenges, invites) kept in memory.
package com.dralevan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.time.LocalDate
import java.util.UUID

class CloudRelay : HttpHandler {

    private class Fail(val code: Int, message: String) : Exception(message)

    private class User {
        /** Usage rows by (day, package), as last pushed. */
        val usage = LinkedHashMap<Pair<String, String>, JSONObject>()
        var challenges = JSONArray()
    }

    /** A group and its members, each with the sealed profile set for it (or null). */
    private class Group(val joinSecret: String) {
        val members = LinkedHashMap<String, String?>()
    }

    private data class Invite(val group: String, val from: String, val to: String, val box: String)

    private class Access(val uid: String, var expiresAt: Long)

    private val users = HashMap<String, User>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, String>()
    private val groups = HashMap<String, Group>()
    private val invites = mutableListOf<Invite>()

    /** Uids of the anonymous users that exist now. */
    val userIds: Set<String> get() = synchronized(this) { users.keys.toSet() }

    /** Ids of the groups that [uid] is a member of. */
    fun groupsOf(uid: String): Set<String> = synchronized(this) {
        groups.filterValues { uid in it.members }.keys
    }

    fun reset() = synchronized(this) {
        users.clear(); accessTokens.clear(); refreshTokens.clear(); groups.clear(); invites.clear()
    }

    /** Makes every access token stale, as if its hour had passed: the next RPC with it gets 401. */
    fun expireTokens() = synchronized(this) { accessTokens.values.forEach { it.expiresAt = 0L } }

    override fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            synchronized(this) { route(exchange, JSONObject(text.ifBlank { "{}" })) }
        } catch (e: Fail) {
            e.code to JSONObject().put("message", e.message).toString()
        } catch (e: JSONException) {
            400 to JSONObject().put("message", e.message).toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, body: JSONObject): Pair<Int, String> {
        if (ex.requestMethod != "POST") throw Fail(405, "POST only")
        if (ex.requestHeaders.getFirst("apikey").isNullOrBlank()) throw Fail(401, "no apikey")
        val path = ex.requestURI.path
        return when {
            path == "/auth/v1/signup" -> 200 to issue(UUID.randomUUID().toString().also { users[it] = User() })
            path == "/auth/v1/token" && ex.requestURI.query == "grant_type=refresh_token" -> {
                // A refresh token is good once: it is swapped for a new pair.
                val uid = refreshTokens.remove(body.optString("refresh_token"))
                    ?.takeIf { it in users } ?: throw Fail(400, "invalid refresh token")
                200 to issue(uid)
            }
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), caller(ex), body)
            else -> throw Fail(404, "no route $path")
        }
    }

    private fun issue(uid: String): String {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Access(uid, System.currentTimeMillis() + TOKEN_SECONDS * 1000)
        refreshTokens[refresh] = uid
        return JSONObject().put("access_token", access).put("token_type", "bearer")
            .put("expires_in", TOKEN_SECONDS).put("refresh_token", refresh)
            .put("user", JSONObject().put("id", uid)).toString()
    }

    private fun caller(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val access = accessTokens[token] ?: throw Fail(401, "unknown token")
        if (access.expiresAt <= System.currentTimeMillis() || access.uid !in users) throw Fail(401, "stale token")
        return access.uid
    }

    private fun memberGroup(id: String, uid: String): Group =
        groups[id]?.takeIf { uid in it.members } ?: throw Fail(400, "not a member of $id")

    private fun rpc(name: String, uid: String, a: JSONObject): Pair<Int, String> {
        when (name) {
            "join_group" -> {
                val id = a.getString("p_group")
                val secret = a.getString("p_secret")
                val g = groups.getOrPut(id) { Group(secret) }
                if (g.joinSecret != secret) throw Fail(400, "bad join secret")
                if (uid !in g.members) {
                    // A pact group holds its two phones; only an invited person makes a group bigger.
                    val invited = invites.any { it.group == id && it.to == uid }
                    if (g.members.size >= if (invited) GROUP_SIZE else PACT_SIZE) throw Fail(400, "group full")
                    g.members[uid] = null
                }
                invites.removeAll { it.group == id && it.to == uid }
            }
            "set_profile" -> memberGroup(a.getString("p_group"), uid).members[uid] = a.getString("p_profile")
            "push_usage" -> {
                val user = users.getValue(uid)
                val rows = a.getJSONArray("p_usage")
                for (i in 0 until rows.length()) {
                    val r = rows.getJSONObject(i)
                    user.usage[r.getString("day") to r.getString("package")] = r
                }
                user.challenges = a.getJSONArray("p_challenges")
            }
            "my_board" -> return 200 to board(uid, a.optInt("p_days", 31))
            "invite_to_group" -> {
                val id = a.getString("p_group")
                val g = memberGroup(id, uid)
                val to = a.getString("p_to")
                if (to !in users || to in g.members) throw Fail(400, "cannot invite $to")
                if (g.members.size >= GROUP_SIZE) throw Fail(400, "group full")
                invites.removeAll { it.group == id && it.to == to }
                invites += Invite(id, uid, to, a.getString("p_box"))
            }
            "decline_invite" -> invites.removeAll { it.group == a.getString("p_group") && it.to == uid }
            "leave_group" -> leave(a.getString("p_group"), uid)
            "delete_my_data" -> {
                groupsOf(uid).forEach { leave(it, uid) }
                invites.removeAll { it.from == uid || it.to == uid }
                accessTokens.values.removeAll { it.uid == uid }
                refreshTokens.values.removeAll { it == uid }
                users.remove(uid)
            }
            else -> throw Fail(404, "no function $name")
        }
        return 204 to ""
    }

    private fun leave(id: String, uid: String) {
        val g = groups[id] ?: return
        g.members.remove(uid)
        if (g.members.isEmpty()) {
            groups.remove(id)
            invites.removeAll { it.group == id }
        }
    }

    /** What [uid] may see: the usage and challenges of everyone sharing a group with them. */
    private fun board(uid: String, days: Int): String {
        val mine = groups.filterValues { uid in it.members }
        val visible = setOf(uid) + mine.values.flatMap { it.members.keys }
        val since = LocalDate.now().minusDays(days - 1L).toString()
        val usage = JSONArray()
        val challenges = JSONArray()
        for (v in visible) {
            val user = users[v] ?: continue
            user.usage.values.filter { it.getString("day") >= since }
                .forEach { usage.put(JSONObject(it.toString()).put("u", v)) }
            for (i in 0 until user.challenges.length()) {
                challenges.put(JSONObject(user.challenges.getJSONObject(i).toString()).put("u", v))
            }
        }
        val members = JSONArray()
        mine.forEach { (id, g) ->
            g.members.forEach { (m, p) -> members.put(JSONObject().put("g", id).put("u", m).put("p", p ?: JSONObject.NULL)) }
        }
        val pending = JSONArray()
        invites.filter { it.to == uid }
            .forEach { pending.put(JSONObject().put("g", it.group).put("from", it.from).put("box", it.box)) }
        return JSONObject().put("me", uid).put("usage", usage).put("challenges", challenges)
            .put("members", members).put("invites", pending).toString()
    }

    private companion object {
        const val TOKEN_SECONDS = 3600L
        const val PACT_SIZE = 2
        const val GROUP_SIZE = 8
    }
}
