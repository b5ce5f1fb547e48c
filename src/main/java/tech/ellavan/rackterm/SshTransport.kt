package tech.ellavan.rackterm

import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * SSH transport. Auth: password (+ keyboard-interactive) or an imported private key
 * with an optional stored passphrase. Host keys are pinned on first use (TOFU); a new
 * or changed key is put to the user via the HostKeyPrompt. When tmux is on it
 * attaches `tmux new-session -A -s <tab>` inside an exec channel; off, the channel
 * is a plain interactive shell.
 */
class SshTransport(
    private val profile: Profile,
    private val tmux: String,
    private val keys: HostKeyStore,
    private val prompt: HostKeyPrompt,
    private val listener: Transport.Listener,
) : Transport {

    /**
     * One thread runs connect, writes and resizes in order, so input queued while connecting runs
     * only after open() has set out. close() shuts it down, so a reconnect starts a new one.
     */
    private var io = Executors.newSingleThreadExecutor()
    private var session: Session? = null
    private var channel: Channel? = null
    private var out: OutputStream? = null
    /**
     * Read by the read-pump thread and the io thread, and set from the caller of close(), so it is
     * volatile.
     */
    @Volatile private var closedByUs = false

    override fun connect(cols: Int, rows: Int) {
        // Reset so that a reconnect reports its failures again after an earlier close().
        closedByUs = false
        if (io.isShutdown) io = Executors.newSingleThreadExecutor()
        io.execute {
            try {
                open(cols, rows)
            } catch (e: JSchException) {
                // When close() disconnects mid-connect, JSch throws. That failure is not reported.
                if (closedByUs) return@execute
                val m = e.message ?: ""
                when {
                    // The message text is matched case-insensitively. Only the unclassified branch
                    // below passes true.
                    m.contains("Auth fail", true) || m.contains("Auth cancel", true) ->
                        listener.onClosed("Login rejected — check username, password or key", false)
                    m.contains("reject HostKey", true) || m.contains("HostKey has been changed", true) ->
                        listener.onClosed("Host key not trusted — connection refused", false)
                    m.contains("invalid privatekey", true) || m.contains("passphrase", true) ->
                        listener.onClosed("That private key could not be read (wrong format or passphrase)", false)
                    else -> listener.onClosed("SSH: ${m.ifBlank { e.javaClass.simpleName }}", true)
                }
            } catch (e: Exception) {
                if (!closedByUs) listener.onClosed("SSH: ${e.message ?: e.javaClass.simpleName}", true)
            }
        }
    }

    private fun open(cols: Int, rows: Int) {
        val jsch = JSch()
        SshConfig.apply()
        // Optional private key, with its passphrase if one is stored.
        if (profile.privateKey.isNotBlank()) {
            jsch.addIdentity(
                "key",
                profile.privateKey.trim().toByteArray(Charsets.UTF_8),
                null,
                profile.keyPassphrase.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8),
            )
        }

        // A port of 0 or less means the default 22.
        val port = if (profile.port > 0) profile.port else 22
        // Key for pinned fingerprints: "h" on port 22, "[h]:2222" on any other port. The same host
        // on two ports is pinned separately.
        val hostPort = if (port == 22) profile.host.trim() else "[${profile.host.trim()}]:$port"
        jsch.hostKeyRepository = TofuRepo(hostPort)

        val s = jsch.getSession(profile.user.trim(), profile.host.trim(), port)
        if (profile.password.isNotEmpty()) s.setPassword(profile.password)
        s.setUserInfo(Answers(profile.password, profile.keyPassphrase)) // handles key passphrases, password & keyboard-interactive
        // With strict checking, JSch refuses any key that check() does not return OK for, so
        // unknown keys never pass silently.
        s.setConfig("StrictHostKeyChecking", "yes") // unknown keys are decided in TofuRepo
        s.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password")
        // Keepalive every 15 s. After 4 unanswered probes, about 60 s, the session is treated as
        // dead.
        s.serverAliveInterval = 15000
        s.serverAliveCountMax = 4
        // Set before connect, so that close() can disconnect a connect in progress.
        session = s
        s.connect(20_000)

        val ch: Channel
        if (tmux.isNotEmpty()) {
            // Attach to one named tmux session (the tab). `new-session -A` creates it
            // on first connect and re-attaches after a drop. Fall back to a login shell
            // if tmux isn't installed.
            val sess = TabSpec.safeName(tmux)
            val ex = s.openChannel("exec") as ChannelExec
            ex.setPty(true)
            ex.setPtyType("xterm-256color", cols, rows, 0, 0)
            // If tmux is missing, the && fails and the || branch runs the login shell. Both paths
            // exec, so the channel closes when that process exits.
            ex.setCommand("command -v tmux >/dev/null 2>&1 && exec tmux -u new-session -A -s '$sess' || exec \"\${SHELL:-/bin/sh}\" -l")
            ch = ex
        } else {
            val sh = s.openChannel("shell") as ChannelShell
            sh.setPtyType("xterm-256color", cols, rows, 0, 0)
            ch = sh
        }
        // Streams are taken before ch.connect() so that output arriving right after connect is not
        // lost.
        val inStream = ch.inputStream
        out = ch.outputStream
        ch.connect(15_000)
        channel = ch
        if (closedByUs) { s.disconnect(); return }

        listener.onConnected()

        if (tmux.isEmpty() && profile.startup.isNotBlank()) {
            // Plain (no-tmux) shell: type the once-per-connection startup command.
            write((profile.startup.trim() + "\r").toByteArray())
        }

        // Read pump.
        val t = Thread({
            // buf is reused on every read, so each chunk is copied before it is handed to the
            // listener.
            val buf = ByteArray(16384)
            while (true) {
                // A read exception is handled like end of stream.
                val n = try { inStream.read(buf) } catch (_: Exception) { -1 }
                if (n < 0) break
                if (n > 0) listener.onData(buf.copyOf(n))
            }
            // After close(), or once a reconnect has replaced this channel, the end is not reported.
            if (!closedByUs && channel === ch) {
                // EOF can come before JSch has marked the channel closed: wait briefly for it.
                var waits = 0
                while (!ch.isClosed && waits++ < 40) Thread.sleep(50)
                // exitStatus stays -1 until the server reports one, so a real exit status
                // separates a shell exit from a dropped link.
                val exit = ch.exitStatus >= 0
                listener.onClosed(
                    if (exit) "Shell exited (status ${ch.exitStatus})" else "Connection lost", !exit,
                )
            }
        }, "ssh-read")
        // Daemon, so a blocked read never keeps the process alive.
        t.isDaemon = true
        t.start()
    }

    override fun write(data: ByteArray) {
        if (io.isShutdown) return // after close(); avoid RejectedExecutionException crashes
        // Write failures are dropped here. A broken link shows up through the read pump instead.
        io.execute { try { out?.let { it.write(data); it.flush() } } catch (_: Exception) {} }
    }

    override fun resize(cols: Int, rows: Int) {
        if (io.isShutdown) return
        io.execute {
            try {
                when (val c = channel) {
                    is ChannelShell -> c.setPtySize(cols, rows, 0, 0)
                    is ChannelExec -> c.setPtySize(cols, rows, 0, 0) // tmux-wrapped channel
                }
            } catch (_: Exception) {}
        }
    }

    override fun close() {
        // Set first so the read pump and the connect handler stay silent about this disconnect.
        closedByUs = true
        // Capture handles first, then tear the SSH connection down on its own
        // throwaway thread, since disconnect() can block.
        val c = channel; val s = session
        channel = null; session = null; out = null
        Thread {
            try { c?.disconnect() } catch (_: Throwable) {}
            try { s?.disconnect() } catch (_: Throwable) {}
        }.start()
        // Tasks already queued still run, but out is null by then, so queued writes do nothing.
        io.shutdown()
    }

    /** Pins the first-seen key; a new or changed key is confirmed by the user. */
    private inner class TofuRepo(private val hostPort: String) : HostKeyRepository {
        override fun check(host: String, key: ByteArray?): Int {
            if (key == null) return HostKeyRepository.NOT_INCLUDED
            val fp = SshFingerprint.of(key)
            val known = keys.known(hostPort)
            // A matching pin is accepted without asking.
            if (known == fp) return HostKeyRepository.OK
            // known is null for a first-seen host and non-null for a changed key. This blocks the
            // io thread until the user answers.
            val accepted = prompt.confirm(hostPort, fp, known)
            if (accepted) {
                keys.remember(hostPort, fp)
                return HostKeyRepository.OK
            }
            // Both results make JSch reject the key, and its message is then matched in connect().
            return if (known == null) HostKeyRepository.NOT_INCLUDED else HostKeyRepository.CHANGED
        }

        override fun getKnownHostsRepositoryID() = "rackterm"
        /**
         * Nothing is listed from here. Pins live only in HostKeyStore.
         */
        override fun getHostKey(): Array<HostKey> = arrayOf()
        override fun getHostKey(host: String?, type: String?): Array<HostKey> = arrayOf()
        override fun add(hostkey: HostKey, ui: UserInfo) { /* TOFU handles persistence */ }
        override fun remove(host: String, type: String) {}
        override fun remove(host: String, type: String, key: ByteArray) {}
    }

    /**
     * Answers prompts non-interactively from the saved secrets (no dialogs): the
     * login password for password/keyboard-interactive auth and the stored key
     * passphrase.
     */
    private class Answers(private val pw: String, private val pp: String) : UserInfo, UIKeyboardInteractive {
        override fun getPassphrase() = pp
        override fun getPassword() = pw
        /**
         * Returning false declines the prompt, so JSch gets no empty password.
         */
        override fun promptPassword(message: String) = pw.isNotEmpty()
        override fun promptPassphrase(message: String) = pp.isNotEmpty()
        /**
         * A yes/no prompt is always refused, so keys can be accepted only through TofuRepo.
         */
        override fun promptYesNo(message: String) = false // host-key decisions go through TOFU, not here
        override fun showMessage(message: String) {}
        override fun promptKeyboardInteractive(
            destination: String?, name: String?, instruction: String?,
            prompt: Array<out String>?, echo: BooleanArray?,
        ): Array<String?>? {
            // Returning null cancels keyboard-interactive auth when no password is saved.
            if (pw.isEmpty() || prompt == null) return null
            // Echoed prompts get an empty answer and hidden ones get the password. For example,
            // ["Password:"] with echo [false] gives [pw].
            return Array(prompt.size) { i -> if (echo?.getOrNull(i) == true) "" else pw }
        }
    }
}
