/*
 * Walks the source once with index i. Ordinary characters are copied as they are, and backslash
 * escapes are replaced, with i advanced past the whole escape. An unknown or malformed escape is
 * copied verbatim, and scanning resumes right after its second character. \cC uses
 * KeyEncoder.ctrlChar(), so it follows the same control-key table as the keyboard.
 */
package tech.ellavan.rackterm

/** Decodes `\\` `\n` `\r` `\t` `\e` `\a` `\xHH` `\cC` into terminal bytes. */
object MacroCodec {
    fun decode(src: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < src.length) {
            val ch = src[i]
            // A backslash in the last position is copied as is, so src[i + 1] is never read past
            // the end.
            if (ch != '\\' || i == src.length - 1) {
                out.append(ch)
                i++
                continue
            }
            when (val e = src[i + 1]) {
                '\\' -> { out.append('\\'); i += 2 }
                'n' -> { out.append('\r'); i += 2 }
                'r' -> { out.append('\r'); i += 2 }
                't' -> { out.append('\t'); i += 2 }
                'e' -> { out.append('\u001b'); i += 2 }
                'a' -> { out.append('\u0007'); i += 2 }
                'x' -> {
                    // Takes at most two characters, fewer near the end of the string. "\x1b"
                    // becomes ESC. "\xZ1" does not parse, so "\x" is copied and scanning resumes
                    // at 'Z'.
                    val hex = src.substring(i + 2, minOf(i + 4, src.length))
                    val code = if (hex.length == 2) hex.toIntOrNull(16) else null
                    if (code != null) { out.append(code.toChar()); i += 4 }
                    else { out.append('\\').append('x'); i += 2 }
                }
                'c' -> {
                    // "\cc" gives 0x03. "\c!" has no mapping, so "\c" is copied and '!' is handled
                    // on the next pass.
                    val c2 = src.getOrNull(i + 2)?.let { KeyEncoder.ctrlChar(it) }
                    if (c2 != null) { out.append(c2); i += 3 }
                    else { out.append('\\').append('c'); i += 2 }
                }
                else -> { out.append('\\').append(e); i += 2 }
            }
        }
        return out.toString()
    }
}
