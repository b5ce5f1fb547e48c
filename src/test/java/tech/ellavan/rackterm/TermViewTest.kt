/*
 * Runs a TermView inside a Robolectric MainActivity with a fake Transport that logs every call as
 * a string in events, and reads what the view sent to its page from the last evaluated JavaScript.
 * The tests play the page through view.bridge and idle the main looper so that posted work runs
 * before each check.
 */
package tech.ellavan.rackterm

import android.os.Looper
import android.util.Base64
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TermViewTest {
    /**
     * Ordered log of transport calls; the tests compare it whole, so any extra or reordered call
     * fails them.
     */
    private val events = mutableListOf<String>()
    private val transport = object : Transport {
        override fun connect(cols: Int, rows: Int) { events += "connect $cols $rows" }
        override fun write(data: ByteArray) { events += "write ${String(data)}" }
        override fun resize(cols: Int, rows: Int) { events += "resize $cols $rows" }
        override fun close() { events += "close" }
    }
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every time the view asks for a transport it gets this same recording object, so a reconnect
     * appends to the same log.
     */
    private val view = TermView(act, TabSpec("1", "t")) { transport }
        .also { act.findViewById<android.widget.FrameLayout>(R.id.views).addView(it) }
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Expects a call of the form w('…'), cuts the three-character prefix and the two-character
     * suffix, and Base64-decodes the middle with flag 0.
     */
    private fun shown(): String = shadowOf(view).lastEvaluatedJavascript.let {
        assertTrue(it, it.startsWith("w('"))
        String(Base64.decode(it.substring(3, it.length - 2), 0))
    }

    @Test fun bytesWaitForThePageThenFlowBothWays() {
        view.onData("motd".toByteArray()); looper.idle()
        // Bytes that arrive before the page reports a size are held, and no connect is made yet.
        assertEquals(emptyList<String>(), events)
        view.bridge.size(90, 30); looper.idle()
        assertEquals("motd", shown())
        view.bridge.input("\u001b[?1;2c")
        // A size report after the first one is sent as a resize and does not start a new connect.
        view.bridge.size(100, 40); looper.idle()
        assertEquals(listOf("connect 90 30", "write \u001b[?1;2c", "resize 100 40"), events)
        var text = ""
        view.screenText(5) { text = it }
        // The 1 is the tab id "1" from TabSpec, and the page's reply to it goes to the callback.
        assertEquals("screen(1,5)", shadowOf(view).lastEvaluatedJavascript)
        view.bridge.screen(1, "$ ls"); looper.idle()
        assertEquals("$ ls", text)
    }

    @Test fun predictiveEchoShowsTypingOnce() {
        act.store.predictive = true
        view.bridge.size(80, 24); looper.idle()
        view.type("ls")
        assertEquals("ls", shown())
        view.onData("ls\r\n$ ".toByteArray()); looper.idle()
        // The server's echo of the predicted "ls" is dropped, so only the remainder reaches the
        // page.
        assertEquals("\r\n$ ", shown())
        assertEquals("write ls", events.last())
    }

    @Test fun aDroppedLinkReconnectsAfterAPause() {
        view.bridge.size(80, 24); looper.idle()
        view.onClosed("Connection lost", true); looper.idle()
        assertTrue(shown().contains("[Connection lost]"))
        // The retry only fires once the posted delay has passed, so idle() alone would not trigger
        // it.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(listOf("connect 80 24", "close", "connect 80 24"), events)
        view.onClosed("Shell exited (status 0)", false); looper.idleFor(Duration.ofSeconds(4))
        // With retry false, no new connect is logged even after the same pause.
        assertEquals(3, events.size)
    }
}
