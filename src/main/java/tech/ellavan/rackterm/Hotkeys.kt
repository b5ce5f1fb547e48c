package tech.ellavan.rackterm

import tech.ellavan.rackterm.KeyEncoder.K

/** One menu key: [send] gives its bytes for the terminal's application-cursor mode. */
class Hotkey(val label: String, val hint: String, val send: (appCursor: Boolean) -> String)

object Hotkeys {
    private fun ctrl(c: Char, hint: String) = Hotkey("Ctrl+${c.uppercaseChar()}", hint) { KeyEncoder.text("$c", ctrl = true) }
    private fun key(label: String, hint: String, k: K, alt: Boolean = false, shift: Boolean = false) =
        Hotkey(label, hint) { KeyEncoder.key(k, alt = alt, shift = shift, appCursor = it) }
    private fun text(label: String, hint: String, s: String = label) = Hotkey(label, hint) { s }

    fun linux() = listOf(
        ctrl('c', "interrupt"), ctrl('d', "EOF / logout"), ctrl('z', "suspend"), ctrl('l', "clear"),
        ctrl('r', "history search"), ctrl('a', "line start"), ctrl('e', "line end"), ctrl('u', "kill line"),
        ctrl('w', "kill word"), key("Alt+⌫", "delete word", K.BACKSPACE, alt = true),
        key("Shift+Tab", "back-tab", K.TAB, shift = true), key("Del", "delete", K.DELETE),
    )

    fun vim() = listOf(
        key("↑", "up", K.UP), key("↓", "down", K.DOWN), key("←", "left", K.LEFT), key("→", "right", K.RIGHT),
        text(":w", "vim save", "\u001b:w\r"), text(":wq", "vim save & quit", "\u001b:wq\r"),
        text(":q!", "vim quit, discard", "\u001b:q!\r"), text("q", "quit pager"), text("/", "search"),
        key("PgUp", "page up", K.PAGE_UP), key("PgDn", "page down", K.PAGE_DOWN), ctrl('x', "nano exit"),
    )

    fun fkeys() = (1..12).map { key("F$it", "", K.valueOf("F$it")) }

    /** [prefix] is the decoded tmux prefix; each key sends it first. */
    fun tmux(prefix: String) = listOf(
        "new window" to "c", "next" to "n", "previous" to "p", "detach" to "d", "split |" to "%",
        "split —" to "\"", "next pane" to "o", "zoom pane" to "z", "copy mode" to "[",
        "windows" to "w", "rename" to ",", "kill pane" to "x",
    ).map { (label, k) -> Hotkey(label, "prefix $k") { prefix + k } }

    fun aiCli() = listOf(
        key("Esc", "interrupt", K.ESCAPE), key("Shift+Tab", "cycle mode", K.TAB, shift = true),
        ctrl('c', "cancel"), text("/", "commands"), text("@", "mention file"), text("!", "shell"),
        key("Alt+Enter", "new line", K.ENTER, alt = true), key("↑", "history", K.UP), ctrl('r', "transcript"),
    )
}
