package tech.ellavan.rackterm

import java.io.IOException
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * REST client for the tab API: lists, opens and closes terminal tabs.
 * All calls share the profile's credentials, every request carries
 * Cache-Control: no-store, and every response body carries the full tab
 * list.
 */
class TabSync(private val http: OkHttpClient, private val p: Profile) {

    private val api = p.baseUrl() + Profile.normPath(p.syncApi).trimEnd('/')
    private val json = "application/json".toMediaType()

    class AuthError : IOException("Login rejected by the tab API")

    private fun req(path: String): Request.Builder = Request.Builder().url(api + path).apply {
        // Basic auth is sent pre-emptively whenever credentials are set.
        if (p.user.isNotEmpty() || p.password.isNotEmpty())
            header("Authorization", Credentials.basic(p.user, p.password))
        header("Cache-Control", "no-store")
    }

    private fun call(r: Request): JSONObject = http.newCall(r).execute().use {
        if (it.code == 401 || it.code == 403) throw AuthError()
        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
        JSONObject(it.body?.string() ?: "{}")
    }

    /** GET /tabs — the current tab list. */
    fun list(): List<TabSpec> = parse(call(req("/tabs").get().build()))

    /**
     * POST /tabs/open {host, name}.
     * Returns the response's own "tab" (may be null) plus the fresh list.
     */
    fun open(host: String, name: String): Pair<TabSpec?, List<TabSpec>> {
        val j = JSONObject().put("host", host).put("name", name).toString()
        val o = call(req("/tabs/open").post(j.toRequestBody(json)).build())
        val tab = o.optJSONObject("tab")?.let(::tab)
        return tab to parse(o)
    }

    /** POST /tabs/close {id} — close a tab. */
    fun close(id: String): List<TabSpec> {
        val j = JSONObject().put("id", id).toString()
        return parse(call(req("/tabs/close").post(j.toRequestBody(json)).build()))
    }

    companion object {
        fun tab(t: JSONObject): TabSpec = TabSpec(
            id = t.optString("id"),
            title = t.optString("title").ifBlank { t.optString("name") },
            remote = t.optString("session"),
            host = t.optString("host", ""),
            kind = TabSpec.Kind.TERM,
            synced = true,
        )

        /** The response's "tabs" entries, skipping those without an id. */
        fun parse(o: JSONObject): List<TabSpec> {
            val arr = o.optJSONArray("tabs") ?: return emptyList()
            return (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it)?.let(::tab) }
                .filter { it.id.isNotEmpty() }
        }
    }
}
