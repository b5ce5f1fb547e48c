/*
 * Models a saved connection profile and converts it to and from JSON, with optional hooks for the
 * secret fields. toJson passes the password, private key and passphrase through a caller-supplied
 * function, and fromJson runs them through a matching function on the way back; all other fields
 * are stored as is. listToJson and listFromJson wrap these for whole lists. baseUrl, hostPathMap
 * and pathForHost derive a web address and per-host paths from host, port and hostPaths.
 */
package tech.ellavan.rackterm

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A saved connection profile, either [Kind.SSH] or [Kind.WEB].
 */
data class Profile(
    val id: String = UUID.randomUUID().toString().take(8),
    val name: String = "",
    val kind: Kind = Kind.SSH,
    val host: String = "",
    val port: Int = 22,
    val user: String = "",
    val password: String = "",
    val privateKey: String = "",
    val keyPassphrase: String = "",
    val tmux: String = "",
    val startup: String = "",
    val termPath: String = "/",
    val syncApi: String = "",
    val hostPaths: String = "",
    val pagePath: String = "",
) {
    enum class Kind { SSH, WEB }

    /**
     * A blank name falls back to "user@host" for SSH profiles and to the bare host for WEB
     * profiles.
     */
    val label: String get() = name.ifBlank { if (kind == Kind.SSH) "$user@$host" else host }

    /** True only for WEB profiles with a non-blank syncApi. */
    val syncEnabled: Boolean get() = kind == Kind.WEB && syncApi.isNotBlank()

    fun baseUrl(): String {
        var h = host.trim().trimEnd('/')
        if (!h.startsWith("http://") && !h.startsWith("https://")) h = "https://$h"
        val scheme = h.substringBefore("://")
        val auth = h.substringAfter("://").substringBefore('/')
        val authed = if (port > 0 && port != 443 && !auth.contains(':')) "$auth:$port" else auth
        return "$scheme://$authed"
    }

    /** "alpha=/srv/code, beta=/opt/code" → map host name → normalized path. */
    fun hostPathMap(): Map<String, String> = hostPaths.split(',', ';', '\n')
        .mapNotNull { p ->
            val k = p.substringBefore('=').trim()
            // Entries without '=' get an empty value and are skipped; if a key repeats, toMap
            // keeps the last value.
            val v = p.substringAfter('=', "").trim()
            if (k.isEmpty() || v.isEmpty()) null else k to normPath(v)
        }.toMap()

    /** Per-host app path from [hostPaths], else the default `/<host>-term`. */
    fun pathForHost(host: String): String = hostPathMap()[host] ?: normPath("/$host-term")

    fun toJson(secrets: (String) -> String = { it }): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("kind", kind.name)
        put("host", host); put("port", port); put("user", user)
        put("password", secrets(password)); put("privateKey", secrets(privateKey)); put("keyPassphrase", secrets(keyPassphrase))
        put("tmux", tmux); put("startup", startup); put("termPath", termPath)
        put("syncApi", syncApi); put("hostPaths", hostPaths); put("pagePath", pagePath)
    }

    companion object {
        /**
         * Blank input becomes "/", and a missing leading slash is added, so " srv " gives "/srv".
         */
        fun normPath(p: String): String = p.trim().let { if (it.isEmpty()) "/" else if (!it.startsWith("/")) "/$it" else it }
        /**
         * A missing or blank id gets a fresh 8-character id, an unknown kind falls back to SSH,
         * and a blank termPath becomes "/".
         */
        fun fromJson(o: JSONObject, open: (String) -> String = { it }): Profile = Profile(
            id = o.optString("id").ifBlank { UUID.randomUUID().toString().take(8) },
            name = o.optString("name"),
            kind = runCatching { Kind.valueOf(o.optString("kind", "SSH")) }.getOrDefault(Kind.SSH),
            host = o.optString("host"), port = o.optInt("port", 22), user = o.optString("user"),
            password = open(o.optString("password")),
            privateKey = open(o.optString("privateKey")),
            keyPassphrase = open(o.optString("keyPassphrase")),
            tmux = o.optString("tmux"), startup = o.optString("startup"),
            termPath = o.optString("termPath", "/").ifBlank { "/" },
            syncApi = o.optString("syncApi"),
            hostPaths = o.optString("hostPaths"),
            pagePath = o.optString("pagePath"),
        )

        fun listToJson(list: List<Profile>, secrets: (String) -> String): String =
            JSONArray().apply { list.forEach { put(it.toJson(secrets)) } }.toString()
        fun listFromJson(s: String?, open: (String) -> String): List<Profile> {
            if (s.isNullOrBlank()) return emptyList()
            // Any parse failure, including one bad element, returns an empty list rather than
            // skipping that entry.
            return runCatching {
                val a = JSONArray(s); (0 until a.length()).map { fromJson(a.getJSONObject(it), open) }
            }.getOrElse { emptyList() }
        }
    }
}
