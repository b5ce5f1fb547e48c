/*
 * Gives the Robolectric tests shared helpers: an in-process SSH server with one password login and
 * an echoing shell, a loop that runs the main looper until a condition holds, a dialog button
 * clicker built on that loop, and a depth-first search for a view by its text or hint. The shell
 * runs on its own thread, so tests see its effects only through idleUntil polling.
 */
package tech.ellavan.rackterm

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.InputStream
import java.io.OutputStream
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ShellFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** In-process SSH server on 127.0.0.1: its shell echoes "echo:" + input and exits with 3 on "exit". */
class EchoSsh : AutoCloseable {
    /**
     * A StringBuffer, because the shell thread appends to it while the test thread reads it.
     */
    val received = StringBuffer()
    val server: SshServer = SshServer.setUpDefaultServer().apply {
        // Port 0 lets the OS choose a free port, which profile reads back from server.port after
        // start().
        host = "127.0.0.1"; port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        // Only user demo with password pw is accepted, so profile("x") gives a login that fails.
        setPasswordAuthenticator { u, p, _ -> u == "demo" && p == "pw" }
        shellFactory = ShellFactory { Shell() }
        start()
    }

    fun profile(password: String = "pw") =
        Profile(name = "lab", host = "127.0.0.1", port = server.port, user = "demo", password = password)

    private inner class Shell : Command {
        lateinit var inp: InputStream; lateinit var out: OutputStream; var exit: ExitCallback? = null
        override fun setInputStream(i: InputStream) { inp = i }
        override fun setOutputStream(o: OutputStream) { out = o }
        override fun setErrorStream(e: OutputStream) {}
        override fun setExitCallback(c: ExitCallback) { exit = c }
        override fun destroy(channel: ChannelSession) {}
        override fun start(channel: ChannelSession, env: Environment) {
            Thread {
                val buf = ByteArray(1024)
                while (true) {
                    // A read error counts as end of input and ends the loop without reporting an
                    // exit status.
                    val n = try { inp.read(buf) } catch (_: Exception) { -1 }
                    if (n < 0) break
                    val s = String(buf, 0, n); received.append(s)
                    out.write("echo:$s".toByteArray()); out.flush()
                    // The echo is written before the exit, and "exit" matches anywhere in one read
                    // chunk, but not when it is split across two reads.
                    if (s.contains("exit")) { exit?.onExit(3); break }
                }
            }.start()
        }
    }

    override fun close() = server.stop(true)
}

/** Runs the main looper until [cond] holds. */
fun idleUntil(what: String, cond: () -> Boolean) {
    // 600 rounds with a 20 ms sleep give roughly 12 seconds, plus looper time, before failing.
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Clicks a button of the dialog shown last, once it shows. */
fun answerDialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
    idleUntil("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    // Idles again so that work posted by the click handler runs before the caller checks.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The first view under this one showing [text] or hinting it. */
fun View.find(text: String): View? = when {
    this is TextView && (this.text.toString() == text || hint?.toString() == text) -> this
    // Children are searched in index order, so the first match in depth-first order wins.
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}
