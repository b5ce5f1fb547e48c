package tech.ellavan.rackterm

/** Asks the user about a first-seen key ([known] null) or a changed one; may block the caller. */
fun interface HostKeyPrompt {
    fun confirm(hostPort: String, fingerprint: String, known: String?): Boolean
}
