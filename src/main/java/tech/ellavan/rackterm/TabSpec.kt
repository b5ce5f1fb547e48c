package tech.ellavan.rackterm

import org.json.JSONArray
import org.json.JSONObject

/**
 * A terminal tab, stored locally as JSON or mirrored from the tab API.
 */
data class TabSpec(
    val id: String,
    val title: String,
    val remote: String = "",
    val host: String = "",
    val kind: Kind = Kind.TERM,
    /**
     * True for a tab that mirrors a server-side terminal from the tab API.
     * Not written by [toJson], so it reads back as false.
     */
    val synced: Boolean = false,
) {
    enum class Kind { TERM, PAGE }

    fun toJson(): JSONObject = JSONObject().apply {
        put("", id)
        put("title", title)
        put("remote", remote)
        put("host", host)
        put("kind", kind.name)
    }

    companion object {
        fun fromJson(o: JSONObject): TabSpec = TabSpec(
            id = o.optString(""),
            title = o.optString("title"),
            remote = o.optString("remote"),
            host = o.optString("host"),
            kind = runCatching { Kind.valueOf(o.optString("kind", "TERM")) }
                .getOrDefault(Kind.TERM),
        )

        fun listToJson(l: List<TabSpec>): String = JSONArray().apply {
            l.forEach { put(it.toJson()) }
        }.toString()

        fun listFromJson(s: String?): List<TabSpec> {
            if (s.isNullOrBlank()) return emptyList()
            return runCatching {
                val a = JSONArray(s)
                (0 until a.length()).map { fromJson(a.getJSONObject(it)) }
            }.getOrDefault(emptyList())
        }

        /**
         * Keeps only ASCII letters and digits, '_' and '-', cut to at most
         * 40 characters.
         */
        fun safeName(s: String): String =
            s.filter { (it.isLetterOrDigit() && it.code < 0x80) || it == '_' || it == '-' }
                .take(40)
    }
}
