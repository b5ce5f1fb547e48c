package tech.ellavan.rackterm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.ellavan.rackterm.KeyEncoder.K

/** The rules the jobs rest on: macro escapes, key sequences, profile URLs and paths, sealed secrets. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun macroEscapesDecodeToTerminalBytes() {
        assertEquals("a\\b\r\t\u001b\u0007\u001b\u0003x", MacroCodec.decode("a\\\\b\\n\\t\\e\\a\\x1b\\ccx"))
        assertEquals("\\xZ1\\c!\\", MacroCodec.decode("\\xZ1\\c!\\"))
        assertEquals("df -h\r", Macro("disk", "df -h").payload())
    }

    @Test fun keysFollowModifiersAndCursorMode() {
        assertEquals("\u001bOA", KeyEncoder.key(K.UP, appCursor = true))
        assertEquals("\u001b[1;5A", KeyEncoder.key(K.UP, ctrl = true, appCursor = true))
        assertEquals("\u001b\u007f", KeyEncoder.key(K.BACKSPACE, alt = true))
        assertEquals("\u001b[15;2~", KeyEncoder.key(K.F5, shift = true))
        assertEquals("\u001b\u0003\r", KeyEncoder.text("c\n", ctrl = true, alt = true))
        assertEquals("\u0002c", Hotkeys.tmux(MacroCodec.decode("\\cb")).first().send(false))
    }

    @Test fun profileUrlsAndPaths() {
        assertEquals("https://h.example:8443", Profile(host = "h.example/", port = 8443).baseUrl())
        assertEquals("http://box", Profile(host = "http://box", port = 443).baseUrl())
        val p = Profile(hostPaths = "alpha=/srv/a, beta ,gamma=g")
        assertEquals(listOf("/srv/a", "/beta-term", "/g"), listOf("alpha", "beta", "gamma").map(p::pathForHost))
        assertEquals("box:81/t/ws", TtydProtocol.wsUrl("http://box:81", "t/", ""))
        assertEquals("https://box/token", TtydProtocol.tokenUrl("https://box", ""))
    }

    @Test fun secretsAreSealedAndBadValuesReadAsEmpty() {
        AndroidKeyStoreStandIn.install()
        val sealed = Vault.seal("pw")
        assertNotEquals("pw", sealed)
        assertEquals(listOf("pw", "", ""), listOf(Vault.open(sealed), Vault.open("bm90IHNlYWxlZA=="), Vault.seal("")))
    }
}
