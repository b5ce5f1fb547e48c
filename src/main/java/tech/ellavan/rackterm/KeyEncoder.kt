/*
 * Turns extra-keyboard presses into the strings a terminal expects as input. key() handles named
 * keys, text() handles typed text, and ctrlChar() maps one character to its control code;
 * MacroCodec also calls ctrlChar(). For named keys, modParam folds Shift, Alt and Ctrl into a
 * single xterm parameter, and csiLetter, tilde and ss3 place that parameter into the sequence for
 * each kind of key. The functions keep no state, so they can be called in any order.
 */
package tech.ellavan.rackterm

/**
 * Maps extra-keyboard presses to the byte sequences a real terminal sends.
 */
object KeyEncoder {

    const val ESC = "\u001b"

    enum class K {
        ENTER, TAB, BACKSPACE, ESCAPE,
        UP, DOWN, LEFT, RIGHT,
        HOME, END, PAGE_UP, PAGE_DOWN, INSERT, DELETE,
        F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12
    }

    fun key(
        k: K,
        ctrl: Boolean = false,
        alt: Boolean = false,
        shift: Boolean = false,
        appCursor: Boolean = false
    ): String {
        // With no modifiers this is 1. Ctrl+Shift gives 1+1+4 = 6, so UP is sent as ESC [1;6A.
        val mod = modParam(shift, alt, ctrl)
        // Alt alone gives 3, so Alt+UP becomes ESC [1;3A and gets no extra ESC prefix.
        val modded = mod > 1
        val seq = when (k) {
            K.ENTER -> "\r"
            // Shift+Tab sends the back-tab sequence. Ctrl has no effect on Tab.
            K.TAB -> if (shift) "\u001b[Z" else "\t"
            // Ctrl+Backspace sends 0x08. A plain Backspace sends 0x7f.
            K.BACKSPACE -> if (ctrl) "\u0008" else "\u007f"
            K.ESCAPE -> ESC
            K.UP -> csiLetter(modded, mod, appCursor, 'A')
            K.DOWN -> csiLetter(modded, mod, appCursor, 'B')
            K.RIGHT -> csiLetter(modded, mod, appCursor, 'C')
            K.LEFT -> csiLetter(modded, mod, appCursor, 'D')
            K.HOME -> csiLetter(modded, mod, appCursor, 'H')
            K.END -> csiLetter(modded, mod, appCursor, 'F')
            K.INSERT -> tilde(modded, mod, 2)
            K.DELETE -> tilde(modded, mod, 3)
            K.PAGE_UP -> tilde(modded, mod, 5)
            K.PAGE_DOWN -> tilde(modded, mod, 6)
            K.F1 -> ss3(modded, mod, 'P')
            K.F2 -> ss3(modded, mod, 'Q')
            K.F3 -> ss3(modded, mod, 'R')
            K.F4 -> ss3(modded, mod, 'S')
            K.F5 -> tilde(modded, mod, 15)
            K.F6 -> tilde(modded, mod, 17)
            K.F7 -> tilde(modded, mod, 18)
            K.F8 -> tilde(modded, mod, 19)
            K.F9 -> tilde(modded, mod, 20)
            K.F10 -> tilde(modded, mod, 21)
            K.F11 -> tilde(modded, mod, 23)
            K.F12 -> tilde(modded, mod, 24)
        }
        // Alt + special key = ESC prefix (e.g. Alt+Backspace = delete word).
        // Printable keys with Alt go through text().
        val special = k == K.ENTER || k == K.TAB || k == K.BACKSPACE || k == K.ESCAPE
        // Only Enter, Tab, Backspace and Escape can get an ESC prefix, so Alt+Enter sends ESC then
        // CR.
        return if (alt && special) ESC + seq else seq
    }

    /** Normalizes line endings to CR; Ctrl maps the first char through ctrlChar, Alt adds an ESC prefix. */
    fun text(s: String, ctrl: Boolean = false, alt: Boolean = false): String {
        // Returning early also keeps norm[0] from being read on an empty string.
        if (s.isEmpty()) return s
        // CRLF is replaced first so that it becomes one CR, not two. For example, "a\r\nb\n"
        // becomes "a\rb\r".
        val norm = s.replace("\r\n", "\r").replace('\n', '\r')
        if (!ctrl && !alt) return norm
        val first = norm[0]
        // Ctrl changes only the first character, so text("cd", ctrl = true) gives 0x03 then "d".
        // If ctrlChar returns null, the character is sent unchanged.
        val mapped = if (ctrl) ctrlChar(first)?.toString() ?: first.toString() else first.toString()
        return (if (alt) ESC else "") + mapped + norm.substring(1)
    }

    /**
     * Letters of either case map to the same code, so 'a' and 'A' both give 0x01. Some digits and
     * punctuation are aliases for the same codes. Any other character gives null, and the caller
     * decides what to send instead.
     */
    fun ctrlChar(c: Char): Char? = when (c) {
        in 'a'..'z' -> (c.code - 0x60).toChar()
        in 'A'..'Z' -> (c.code - 0x40).toChar()
        '@', ' ', '2' -> '\u0000'
        '[', '3' -> '\u001b'
        '\\', '4' -> '\u001c'
        ']', '5' -> '\u001d'
        '^', '6' -> '\u001e'
        '_', '-', '7', '/' -> '\u001f'
        '?', '8' -> '\u007f'
        else -> null
    }

    // xterm modifier parameter: 1 + shift(1) + alt(2) + ctrl(4)
    private fun modParam(shift: Boolean, alt: Boolean, ctrl: Boolean) =
        1 + (if (shift) 1 else 0) + (if (alt) 2 else 0) + (if (ctrl) 4 else 0)

    /**
     * The modifier form takes priority over appCursor. Application cursor mode (ESC O) applies
     * only to unmodified keys, so HOME in that mode sends ESC O H.
     */
    private fun csiLetter(modded: Boolean, mod: Int, appCursor: Boolean, c: Char): String =
        when {
            modded -> "\u001b[1;$mod$c"
            appCursor -> "\u001bO$c"
            else -> "\u001b[$c"
        }

    /**
     * For example, Shift+PAGE_UP gives ESC [5;2~.
     */
    private fun tilde(modded: Boolean, mod: Int, num: Int): String =
        if (modded) "\u001b[$num;${mod}~" else "\u001b[${num}~"

    /**
     * Unmodified F1 sends ESC O P. With a modifier it uses the CSI form, so Ctrl+F1 sends ESC
     * [1;5P.
     */
    private fun ss3(modded: Boolean, mod: Int, c: Char): String =
        if (modded) "\u001b[1;$mod$c" else "\u001bO$c"
}
