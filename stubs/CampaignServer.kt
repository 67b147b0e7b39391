/*
 * Stand-in for the campaign's server, which can't be had here: a small HTTP server that keeps
 * campaigns, users, supporters, projects and photos in memory and answers every call the app makes.
 * Facebook is a sign-in service and is not rebuilt: connect, import and disconnect only record it.
 * Run alone: see the README.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CampaignServer(port: Int = 0, host: String = "127.0.0.1") {
    /** The latest release's version code; the app installed here is 1. */
    @Volatile var release = 1L
    /** Whether the server has Facebook import switched on. */
    @Volatile var socialAvailable = true

    private class Failure(val code: Int, message: String) : Exception(message)
    private class User(val id: String, val campaign: String, var name: String, val username: String, var password: String,
                       var role: String, var active: Boolean)

    private val campaigns = HashMap<String, JSONObject>()           // code -> {code, name} and its Facebook state
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, String>()                  // token -> user id
    private val supporters = LinkedHashMap<String, JSONObject>()    // id -> supporter, with campaign and seq
    private val projects = ArrayList<JSONObject>()
    private val photos = HashMap<String, ByteArray>()
    private var seq = 0L
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }

    private val http = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        createContext("/") { ex -> handle(ex) }
        start()
    }
    val url = "http://$host:${http.address.port}"

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            synchronized(this) { 200 to route(ex) }
        } catch (e: Failure) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message ?: e.toString())
        }
        val bytes = if (reply is ByteArray) reply else reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (reply is ByteArray) "application/octet-stream" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        val query = ex.requestURI.query.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val raw = ex.requestBody.readBytes()
        val post = ex.requestMethod == "POST"
        val body = if (post && ex.requestHeaders.getFirst("Content-Type") == "application/json") JSONObject(String(raw)) else JSONObject()
        when (path) {
            "/api/register" -> return register(body)
            "/api/login" -> return login(body)
            "/api/app/latest" -> return JSONObject().put("versionCode", release).put("versionName", "1.$release")
                .put("url", "/api/app/download").put("notes", "Fixes and improvements.")
            "/api/app/download" -> return apk
        }
        val me = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.let { id -> users.first { it.id == id } }
            ?.takeIf { it.active } ?: throw Failure(401, "Your session has ended. Sign in again.")
        val campaign = campaigns.getValue(me.campaign)
        when {
            path == "/api/supporters/sync" && post -> return sync(me, body.getJSONArray("changes"))
            path == "/api/supporters" -> return download(me, query["since"]?.toLong() ?: 0)
        }
        if (me.role != "ADMIN") throw Failure(403, "Only admins can do this")
        val social = campaign.getJSONObject("social")
        return when {
            path == "/api/users" && post -> saveUser(me, body)
            path == "/api/users" -> JSONObject().put("users", JSONArray(users.filter { it.campaign == me.campaign }.map { u ->
                json(u).put("supporters", supporters.values.count { it.getString("createdBy") == u.id && !it.getBoolean("deleted") })
            }))
            path == "/api/campaign" && post -> campaign.put("name", body.getString("name").trim().ifEmpty { throw Failure(400, "Enter a name") })
                .let { JSONObject().put("code", it.getString("code")).put("name", it.getString("name")) }
            path == "/api/projects" -> JSONObject().put("projects", JSONArray(projects.filter {
                it.getString("campaign") == me.campaign && it.getString("status") == (query["status"] ?: "PENDING")
            }.reversed()))
            path == "/api/projects/folder" && post -> folder(me, body)
            path.matches(Regex("/api/projects/[^/]+/photos")) && post -> {
                val p = project(me, path.split('/')[3])
                val id = UUID.randomUUID().toString()
                photos[id] = raw
                val photo = JSONObject().put("id", id).put("source", ex.requestHeaders.getFirst("X-Photo-Source") ?: "").put("size", raw.size)
                p.getJSONArray("photos").put(photo)
                JSONObject().put("photo", photo)
            }
            path.startsWith("/api/projects/") && post -> {
                val p = project(me, path.substringAfterLast('/'))
                for (k in listOf("title", "date", "place", "description", "status")) if (body.has(k)) p.put(k, body.getString(k))
                JSONObject().put("project", p)
            }
            path == "/api/social" -> JSONObject(social.toString()).put("available", socialAvailable)
            path == "/api/social/connect" && post -> {
                social.put("connected", true).put("page_name", campaign.getString("name")).put("ig_username", "")
                JSONObject().put("url", "$url/api/social/page")
            }
            path == "/api/social/import" && post -> social.put("last_import_at", Instant.now().toString())
            path == "/api/social/disconnect" && post -> social.put("connected", false).remove("last_import_at").let { JSONObject() }
            else -> throw Failure(404, "Not found: $path")
        }
    }

    private fun json(u: User) = JSONObject().put("id", u.id).put("name", u.name).put("username", u.username)
        .put("role", u.role).put("active", if (u.active) 1 else 0)

    private fun register(b: JSONObject): JSONObject {
        val fields = listOf("campaignName", "code", "name", "username", "password").map { b.optString(it).trim() }
        if (fields.any { it.isEmpty() }) throw Failure(400, "Fill in every field")
        val code = fields[1].uppercase()
        if (code in campaigns) throw Failure(409, "The campaign code $code is taken")
        campaigns[code] = JSONObject().put("code", code).put("name", fields[0]).put("social", JSONObject().put("connected", false))
        users += User(UUID.randomUUID().toString(), code, fields[2], fields[3], b.getString("password"), "ADMIN", true)
        return JSONObject().put("code", code).put("username", fields[3])
    }

    private fun login(b: JSONObject): JSONObject {
        val code = b.optString("code").trim().uppercase()
        val u = users.firstOrNull { it.campaign == code && it.username.equals(b.optString("username").trim(), true) }
        if (u == null || u.password != b.optString("password")) throw Failure(401, "Wrong campaign code, username or password")
        if (!u.active) throw Failure(401, "This account is disabled. Ask your campaign's admin.")
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        val c = campaigns.getValue(code)
        return JSONObject().put("token", token).put("user", json(u))
            .put("campaign", JSONObject().put("code", code).put("name", c.getString("name")))
    }

    private fun sync(me: User, changes: JSONArray) = JSONObject().put("results", JSONArray((0 until changes.length()).map { i ->
        val c = changes.getJSONObject(i)
        val id = c.getString("id")
        val old = supporters[id]?.takeIf { it.getString("campaign") == me.campaign }
        val twin = c.optString("idNumber").takeIf { it.isNotEmpty() && !c.getBoolean("deleted") }?.let { n ->
            supporters.values.firstOrNull { it.getString("campaign") == me.campaign && it.getString("id") != id &&
                !it.getBoolean("deleted") && it.getString("idNumber") == n }
        }
        val error = when {
            old != null && me.role != "ADMIN" && old.getString("createdBy") != me.id -> "You can only change supporters you registered"
            twin != null -> "ID number ${twin.getString("idNumber")} is already registered as ${twin.getString("name")}"
            else -> null
        }
        if (error == null) supporters[id] = JSONObject(c.toString()).put("campaign", me.campaign).put("seq", ++seq)
            .put("createdBy", old?.getString("createdBy") ?: me.id).put("createdByName", old?.getString("createdByName") ?: me.name)
        JSONObject().put("id", id).put("status", if (error == null) "ok" else "rejected").put("error", error ?: "")
    }))

    private fun download(me: User, since: Long): JSONObject {
        val page = 200
        val changed = supporters.values.filter {
            it.getString("campaign") == me.campaign && it.getLong("seq") > since && (me.role == "ADMIN" || it.getString("createdBy") == me.id)
        }.sortedBy { it.getLong("seq") }
        val sent = changed.take(page)
        return JSONObject().put("supporters", JSONArray(sent)).put("next", sent.lastOrNull()?.getLong("seq") ?: since)
            .put("more", changed.size > page)
    }

    private fun saveUser(me: User, b: JSONObject): JSONObject {
        val u = if (b.has("id")) users.firstOrNull { it.id == b.getString("id") && it.campaign == me.campaign } ?: throw Failure(404, "No such user")
        else {
            val username = b.optString("username").trim()
            if (username.isEmpty() || b.optString("name").isBlank() || b.optString("password").isEmpty())
                throw Failure(400, "Enter a name, username and password")
            if (users.any { it.campaign == me.campaign && it.username.equals(username, true) }) throw Failure(409, "The username $username is taken")
            User(UUID.randomUUID().toString(), me.campaign, "", username, "", "AGENT", true).also { users += it }
        }
        b.optString("name").trim().takeIf { it.isNotEmpty() }?.let { u.name = it }
        b.optString("password").takeIf { it.isNotEmpty() }?.let { u.password = it }
        if (b.has("role")) u.role = if (b.getString("role") == "ADMIN") "ADMIN" else "AGENT"
        if (b.has("active")) u.active = b.getBoolean("active")
        return JSONObject().put("user", json(u))
    }

    private fun project(me: User, id: String) =
        projects.firstOrNull { it.getString("id") == id && it.getString("campaign") == me.campaign } ?: throw Failure(404, "No such project")

    private fun folder(me: User, b: JSONObject): JSONObject {
        val p = projects.firstOrNull { it.getString("campaign") == me.campaign && it.optString("folderKey") == b.getString("folderKey") }
            ?: JSONObject().put("id", UUID.randomUUID().toString()).put("campaign", me.campaign).put("folderKey", b.getString("folderKey"))
                .put("title", b.getString("title")).put("date", b.getString("date")).put("place", "").put("description", "")
                .put("status", if (b.optBoolean("publish")) "PUBLISHED" else "PENDING").put("photos", JSONArray())
                .also { projects += it }
        val a = p.getJSONArray("photos")
        return JSONObject().put("project", p).put("uploaded", JSONArray((0 until a.length()).map { a.getJSONObject(it).getString("source") }))
    }
}

/** Runs the stand-in alone on the app's configured address. */
fun main(args: Array<String>) {
    val server = CampaignServer(args.firstOrNull()?.toInt() ?: 8787)
    println("Campaign server stand-in on ${server.url}")
}
