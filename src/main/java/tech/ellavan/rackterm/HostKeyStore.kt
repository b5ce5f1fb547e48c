package tech.ellavan.rackterm

/** Pinned host-key fingerprints by "host" or "[host]:port" (TOFU). */
interface HostKeyStore {
    fun known(hostPort: String): String?
    fun remember(hostPort: String, fingerprint: String)
}
