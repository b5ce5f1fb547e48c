package tech.ellavan.rackterm

import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AiTest {
    @Test fun asksTheMessagesApiWithTheScreenAndReportsItsErrors() = MockWebServer().use { s ->
        s.enqueue(MockResponse().setBody("""{"content":[{"type":"text","text":" du -sh /var/* \n"}]}"""))
        s.enqueue(MockResponse().setResponseCode(401)
            .setBody("""{"type":"error","error":{"type":"authentication_error","message":"invalid x-api-key"}}"""))
        Ai.endpoint = s.url("/v1/messages").toString()
        assertEquals("du -sh /var/*", Ai("key1", "m1").ask(Ai.Mode.COMMAND, "sizes in /var", "$ df -h"))
        val r = s.takeRequest()
        assertEquals(listOf("key1", "2023-06-01"), listOf(r.getHeader("x-api-key"), r.getHeader("anthropic-version")))
        val body = JSONObject(r.body.readUtf8())
        assertEquals("m1", body["model"])
        assertEquals(Ai.Mode.COMMAND.system, body["system"])
        val asked = body.getJSONArray("messages").getJSONObject(0).getString("content")
        assertTrue(asked, asked.contains("$ df -h") && asked.endsWith("sizes in /var"))
        val e = assertThrows(IOException::class.java) { Ai("bad", "m1").ask(Ai.Mode.ASK, "hi", null) }
        assertEquals("invalid x-api-key", e.message)
    }
}
