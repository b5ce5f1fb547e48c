package tech.ellavan.rackterm

import java.net.URLEncoder
import org.json.JSONObject

/**
 * ttyd's WebSocket wire protocol (byte tags are ASCII characters) plus
 * building the token and WebSocket URLs.
 *
 * The FIRST frame is the handshake, never byte-tagged: one JSON object
 * {"AuthToken","columns","rows"}. Afterwards client->server frames are
 *   INPUT('0')   + raw bytes
 *   RESIZE('1')  + {"columns":N,"rows":M}
 *   PREFS('2')   + JSON
 * and server->client frames are
 *   OUTPUT('0')  + raw terminal bytes
 *   TITLE('1')   + utf-8 title (same byte as RESIZE, other direction)
 */
object TtydProtocol {
    const val INPUT: Byte = '0'.code.toByte()
    const val RESIZE: Byte = '1'.code.toByte()
    const val PREFS: Byte = '2'.code.toByte()

    const val OUTPUT: Byte = '0'.code.toByte()
    const val TITLE: Byte = '1'.code.toByte()

    /** The normalized terminal path with a trailing '/'. */
    fun basePath(termPath: String) =
        Profile.normPath(termPath).trimEnd('/') + "/"

    /** The host (scheme stripped) plus the base path, ttyd's WebSocket path `ws` and, if
     *  [arg] is non-empty, the URL-encoded `?arg=` client argument. */
    fun wsUrl(baseUrl: String, termPath: String, arg: String): String {
        val host = baseUrl.replaceFirst("https://", "").replaceFirst("http://", "")
        val query = if (arg.isNotEmpty()) "?arg=" + URLEncoder.encode(arg, "UTF-8") else ""
        return host + basePath(termPath) + "ws" + query
    }

    /** baseUrl + base path + "token" — answers the WS's auth token. */
    fun tokenUrl(baseUrl: String, termPath: String) =
        baseUrl + basePath(termPath) + "token"

    /** First WS frame: the untagged handshake JSON. */
    fun hello(token: String, cols: Int, rows: Int): ByteArray =
        JSONObject().apply {
            put("AuthToken", token)
            put("columns", cols)
            put("rows", rows)
        }.toString().toByteArray(Charsets.UTF_8)

    /** Keystrokes/pastes, tagged with INPUT. */
    fun input(data: ByteArray): ByteArray =
        byteArrayOf(INPUT) + data

    fun resize(cols: Int, rows: Int): ByteArray =
        byteArrayOf(RESIZE) + JSONObject().apply {
            put("columns", cols)
            put("rows", rows)
        }.toString().toByteArray(Charsets.UTF_8)
}
