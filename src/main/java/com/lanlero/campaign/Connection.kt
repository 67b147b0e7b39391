package com.lanlero.campaign

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** True when this account's role is ADMIN. */
val JSONObject.isAdmin: Boolean
    get() = optString("role") == "ADMIN"

/**
 * The campaign's server and the accounts signed in on this phone. Everything lives in the app's
 * private preferences, so every instance (the activity's, each worker's) sees the same state.
 */
class Connection(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("connection", Context.MODE_PRIVATE)

    /** The configured server unless the sign-in form saved another; former defaults give way. */
    var url: String
        get() {
            val configured = app.getString(R.string.configured_api_url)
            val saved = prefs.getString("url", null)?.takeIf { it.isNotBlank() } ?: return configured
            return if (saved in app.getString(R.string.former_api_urls).split(' ')) configured else saved
        }
        set(value) = prefs.edit().putString("url", value.trim().trimEnd('/')).apply()

    /** What SyncWorker last wrote, shown on Home. */
    var status: String
        get() = prefs.getString("status", "") ?: ""
        set(value) = prefs.edit().putString("status", value).apply()

    val currentId: String get() = prefs.getString("current", "") ?: ""

    fun signedInIds(): List<String> =
        JSONArray(prefs.getString("accounts", "[]")).let { a -> (0 until a.length()).map { a.getString(it) } }

    /** "" when the account has no token or it was invalidated. */
    fun token(id: String): String = prefs.getString("token.$id", "") ?: ""

    /** The sign-in reply of that account: "user" and "campaign". */
    fun cached(id: String): JSONObject? = prefs.getString("cached.$id", null)?.let { JSONObject(it) }

    fun invalidate(id: String) = prefs.edit().remove("token.$id").apply()

    private val campaign get() = cached(currentId)?.optJSONObject("campaign") ?: JSONObject()

    var campaignName: String
        get() = campaign.optString("name")
        set(value) {
            val c = cached(currentId) ?: return
            c.getJSONObject("campaign").put("name", value)
            prefs.edit().putString("cached.$currentId", c.toString()).apply()
        }

    val campaignCode: String get() = campaign.optString("code")

    /**
     * Signs in and makes the account current; returns the user. The phone holds one campaign's
     * data at a time, so signing in to another campaign runs onSwitch first.
     */
    fun login(code: String, username: String, password: String, onSwitch: () -> Unit): JSONObject {
        val reply = request("/api/login", "", JSONObject()
            .put("code", code.trim()).put("username", username.trim()).put("password", password))
        val user = reply.getJSONObject("user")
        val id = user.getString("id")
        use(reply.getJSONObject("campaign").getString("code"), onSwitch)
        val token = reply.remove("token") as String
        val ids = (signedInIds() - id) + id
        prefs.edit().putString("token.$id", token).putString("cached.$id", reply.toString())
            .putString("accounts", JSONArray(ids).toString()).putString("current", id).apply()
        return user
    }

    /** Makes a signed-in account current; returns its user. */
    fun switchTo(id: String, onSwitch: () -> Unit): JSONObject {
        val reply = cached(id)!!
        use(reply.getJSONObject("campaign").getString("code"), onSwitch)
        prefs.edit().putString("current", id).apply()
        return reply.getJSONObject("user")
    }

    private fun use(campaignCode: String, onSwitch: () -> Unit) {
        val held = prefs.getString("data", null)
        if (held != null && held != campaignCode) onSwitch()
        prefs.edit().putString("data", campaignCode).apply()
    }

    /** Creates a campaign; the reply carries "code" and "username". */
    fun register(body: JSONObject): JSONObject = request("/api/register", "", body)

    /** GET without a body, POST with one. Replies outside 2xx throw [ApiException]. */
    fun request(path: String, token: String, body: JSONObject? = null): JSONObject =
        call(path, token, body?.toString()?.toByteArray(), "application/json", emptyMap())

    /** Posts raw bytes. */
    fun upload(path: String, token: String, bytes: ByteArray, mime: String, headers: Map<String, String>): JSONObject =
        call(path, token, bytes, mime, headers)

    private fun call(path: String, token: String, body: ByteArray?, mime: String, headers: Map<String, String>): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000; c.readTimeout = 60_000
            if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", mime)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
            if (code !in 200..299) {
                val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
                throw ApiException(code, message ?: "Server error $code")
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            c.disconnect()
        }
    }
}
