/*
 * Checks TtydTransport against a MockWebServer acting as a ttyd host: a token fetch, then a
 * WebSocket upgrade on the tty subprotocol, with frames that start with a one-character type.
 * Listener callbacks are queued as strings in got and read in order, each read waiting up to 10
 * seconds.
 */
package tech.ellavan.rackterm

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class TtydTransportTest {
    private val server = MockWebServer()
    /**
     * A blocking queue, because OkHttp calls the listener on its own threads.
     */
    private val got = LinkedBlockingQueue<String>()
    private val listener = object : Transport.Listener {
        override fun onData(bytes: ByteArray) { got += "data ${String(bytes)}" }
        override fun onTitle(title: String) { got += "title $title" }
        override fun onConnected() { got += "connected" }
        override fun onClosed(reason: String, retry: Boolean) { got += "$reason $retry" }
    }
    /**
     * hostPaths maps the name alpha to /srv/alpha/, the prefix that the request paths below must
     * carry.
     */
    private val profile = Profile(kind = Profile.Kind.WEB, host = "http://127.0.0.1", port = server.port,
        user = "u", password = "p", hostPaths = "alpha=/srv/alpha/")

    @After fun stop() = server.shutdown()

    /**
     * A timeout gives null, which fails the following assertEquals instead of hanging the test.
     */
    private fun next() = got.poll(10, TimeUnit.SECONDS)

    @Test fun tokenThenTtyFramesBothWays() {
        var peer: WebSocket? = null
        val frames = LinkedBlockingQueue<String>()
        // MockWebServer answers requests in enqueue order, so the token body must be queued before
        // the upgrade.
        server.enqueue(MockResponse().setBody("""{"token":"tk"}"""))
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { peer = webSocket }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes.utf8() }
        }))
        val t = TtydTransport(profile, profile.pathForHost("alpha"), "main 1", listener)
        t.connect(80, 24)
        assertEquals("connected", next())
        // The client's first frame is a JSON hello holding the token and the size that was passed
        // to connect.
        val hello = JSONObject(frames.poll(10, TimeUnit.SECONDS))
        assertEquals(listOf("tk", 80, 24), listOf(hello["AuthToken"], hello["columns"], hello["rows"]))
        val token = server.takeRequest(); val ws = server.takeRequest()
        assertEquals("/srv/alpha/token", token.path)
        // The argument "main 1" is form-encoded, so its space becomes a plus sign.
        assertEquals("/srv/alpha/ws?arg=main+1", ws.path)
        assertEquals("tty", ws.getHeader("Sec-WebSocket-Protocol"))
        assertEquals(Credentials.basic("u", "p"), ws.getHeader("Authorization"))
        // From the server, a 0 prefix means output and 1 means title; from the client, 0 is input
        // and 1 is a resize given as JSON.
        peer!!.send("0hi".encodeUtf8()); assertEquals("data hi", next())
        peer!!.send("1box: top".encodeUtf8()); assertEquals("title box: top", next())
        t.write("ls\r".toByteArray()); assertEquals("0ls\r", frames.poll(10, TimeUnit.SECONDS))
        t.resize(100, 30); assertEquals("1{\"columns\":100,\"rows\":30}", frames.poll(10, TimeUnit.SECONDS))
        // A normal close with code 1000 ends the session with retry false.
        peer!!.close(1000, "bye"); assertEquals("Session ended false", next())
    }

    @Test fun aRejectedLoginDoesNotRetry() {
        // A 401 on the token request ends the attempt before any WebSocket is opened.
        server.enqueue(MockResponse().setResponseCode(401))
        TtydTransport(profile, profile.termPath, "", listener).connect(80, 24)
        assertEquals("Login rejected — check username or password false", next())
    }
}
