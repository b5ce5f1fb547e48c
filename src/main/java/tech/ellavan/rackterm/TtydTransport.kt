package tech.ellavan.rackterm

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * A ttyd web terminal: the token from [TtydProtocol.tokenUrl], then the WebSocket (subprotocol
 * "tty") whose first frame is [TtydProtocol.hello]. Basic auth is sent pre-emptively when set.
 */
class TtydTransport(
    private val profile: Profile,
    private val path: String,
    private val arg: String,
    private val listener: Transport.Listener,
    private val http: OkHttpClient = HTTP,
) : Transport {
    @Volatile private var closedByUs = false
    @Volatile private var call: Call? = null
    @Volatile private var ws: WebSocket? = null

    private fun request(url: String) = Request.Builder().url(url).apply {
        if (profile.user.isNotEmpty() || profile.password.isNotEmpty())
            header("Authorization", Credentials.basic(profile.user, profile.password))
    }

    /** Reports the first end only; after close() nothing. */
    private fun closed(reason: String, retry: Boolean) {
        if (!closedByUs) { closedByUs = true; listener.onClosed(reason, retry) }
    }

    private fun httpFailure(code: Int) =
        if (code == 401 || code == 403) closed("Login rejected — check username or password", false)
        else closed("ttyd: HTTP $code", true)

    override fun connect(cols: Int, rows: Int) {
        closedByUs = false
        val base = profile.baseUrl()
        call = http.newCall(request(TtydProtocol.tokenUrl(base, path)).build()).apply {
            enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = closed("ttyd: ${e.message}", true)
                override fun onResponse(call: Call, response: Response) {
                    val token = response.use {
                        if (!it.isSuccessful) return httpFailure(it.code)
                        runCatching { JSONObject(it.body!!.string()).optString("token") }.getOrDefault("")
                    }
                    val scheme = if (base.startsWith("https://")) "wss://" else "ws://"
                    val req = request(scheme + TtydProtocol.wsUrl(base, path, arg))
                        .header("Sec-WebSocket-Protocol", "tty").build()
                    ws = http.newWebSocket(req, Frames(token, cols, rows))
                }
            })
        }
    }

    private inner class Frames(val token: String, val cols: Int, val rows: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(TtydProtocol.hello(token, cols, rows).toByteString())
            listener.onConnected()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size == 0) return
            val rest = bytes.substring(1)
            when (bytes[0]) {
                TtydProtocol.OUTPUT -> listener.onData(rest.toByteArray())
                TtydProtocol.TITLE -> listener.onTitle(rest.utf8())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onMessage(webSocket, text.encodeToByteArray().toByteString())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            // ttyd closes normally when the process exits; any other code is a failure.
            if (code == 1000) closed("Session ended", false) else closed("ttyd: closed ($code) $reason", true)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            if (response != null && !response.isSuccessful && response.code != 101) httpFailure(response.code)
            else closed("ttyd: ${t.message ?: t.javaClass.simpleName}", true)
    }

    override fun write(data: ByteArray) { ws?.send(TtydProtocol.input(data).toByteString()) }

    override fun resize(cols: Int, rows: Int) { ws?.send(TtydProtocol.resize(cols, rows).toByteString()) }

    override fun close() {
        closedByUs = true
        call?.cancel()
        ws?.close(1000, null)
    }

    companion object {
        val HTTP = OkHttpClient()
    }
}
