package tech.ellavan.rackterm

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class SshTransportTest {
    private val ssh = EchoSsh()
    private val ends = LinkedBlockingQueue<String>()
    private val pins = HashMap<String, String>()
    private val store = object : HostKeyStore {
        override fun known(hostPort: String) = pins[hostPort]
        override fun remember(hostPort: String, fingerprint: String) { pins[hostPort] = fingerprint }
    }
    private val listener = object : Transport.Listener {
        override fun onData(bytes: ByteArray) {}
        override fun onConnected() { ends += "connected" }
        override fun onClosed(reason: String, retry: Boolean) { ends += "$reason $retry" }
    }

    @After fun stop() = ssh.close()

    private fun next() = ends.poll(20, TimeUnit.SECONDS)

    @Test fun aShellExitEndsTheTabWithItsStatus() {
        // one transport connects again after close(), and a close while connected reports nothing
        val t = SshTransport(ssh.profile(), "", store, { _, _, _ -> true }, listener)
        repeat(3) {
            t.connect(80, 24)
            assertEquals("connected", next())
            if (it == 0) { t.close(); t.connect(80, 24); assertEquals("connected", next()) }
            t.write("exit\r".toByteArray())
            assertEquals("Shell exited (status 3) false", next())
            t.close()
        }
        assertEquals(SshFingerprint.of(ssh.server.keyPairProvider.loadKeys(null).first().public.let {
            org.apache.sshd.common.config.keys.PublicKeyEntry.toString(it).split(' ')[1].let(java.util.Base64.getDecoder()::decode)
        }), pins.values.single())
    }

    @Test fun aTabClosedWhileItsHostKeyIsAskedLeavesNoConnection() {
        val asked = CountDownLatch(1); val answered = CountDownLatch(1)
        val t = SshTransport(ssh.profile(), "", store, { _, _, _ -> asked.countDown(); answered.await(); true }, listener)
        t.connect(80, 24)
        asked.await(20, TimeUnit.SECONDS)
        t.close(); answered.countDown()
        assertEquals(null, ends.poll(3, TimeUnit.SECONDS))
        assertEquals(0, ssh.server.activeSessions.size)
    }

    @Test fun aWrongPasswordIsRejectedWithoutRetry() {
        // as OpenSSH does, the server ends the connection after a few failed tries
        org.apache.sshd.core.CoreModuleProperties.MAX_AUTH_REQUESTS.set(ssh.server, 3)
        SshTransport(ssh.profile("nope"), "", store, { _, _, _ -> true }, listener).connect(80, 24)
        assertEquals("Login rejected — check username, password or key false", next())
    }
}
