/*
 * Holds a labelled command text. payload() decodes the text's escapes through MacroCodec and adds
 * a CR when enter is true. toJson() and fromJson() round-trip the three fields, and DEFAULTS
 * supplies the built-in list.
 */
package tech.ellavan.rackterm

import org.json.JSONObject

data class Macro(val label: String, val text: String, val enter: Boolean = true) {
    /**
     * An if-expression used as an operand extends to the end of the line, so CR is appended only
     * when enter is true.
     */
    fun payload(): String = MacroCodec.decode(text) + if (enter) "\r" else ""

    fun toJson(): JSONObject = JSONObject()
        .put("label", label)
        .put("text", text)
        .put("enter", enter)

    companion object {
        // Texts are stored in escaped form. In the docker entry, the doubled backslash decodes to
        // a single backslash before 't', so the shell receives a literal \t and not a tab.
        val DEFAULTS: List<Macro> = listOf(
            Macro("htop", "htop"),
            Macro("disk", "df -h"),
            Macro("memory", "free -h"),
            Macro("failed units", "systemctl --failed"),
            Macro("journal -e", "journalctl -e --no-pager | tail -n 60"),
            Macro("listening ports", "ss -tlnp"),
            Macro(
                "docker ps",
                "docker ps --format 'table {{.Names}}\\\\t{{.Status}}\\\\t{{.Ports}}'"
            ),
            Macro("git status", "git status -sb"),
            Macro("sudo !!", "sudo !!"),
            Macro("tmux ls", "tmux ls")
        )

        // A missing "enter" defaults to true, the same as the constructor default.
        fun fromJson(o: JSONObject): Macro = Macro(
            label = o.optString("label"),
            text = o.optString("text"),
            enter = o.optBoolean("enter", true)
        )
    }
}
